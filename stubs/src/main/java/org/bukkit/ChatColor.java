// Stand-in for the Bukkit API, not the real one: only what the plugins call (see README.md).
package org.bukkit;

/**
 * Only the codes the plugins use, unlike Bukkit's full set.
 */
public enum ChatColor {
	DARK_GREEN('2'), DARK_RED('4'), GOLD('6'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), ITALIC('o');

	private final char code;

	ChatColor(char code){
		this.code = code;
	}

	@Override
	public String toString(){
		return "\u00A7" + code;
	}
}
