// Stand-in for the Bukkit API, not the real one: only what the plugins call (see README.md).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {

	UUID getUniqueId();

	String getDisplayName();

	boolean hasPermission(String name);
}
