// Stand-in for the Bukkit API, not the real one: only what the plugins call (see README.md).
package org.bukkit.entity;

public interface Entity {
}
