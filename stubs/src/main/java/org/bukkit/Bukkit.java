// Stand-in for the Bukkit API, not the real one: only what the plugins call (see README.md).
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

public final class Bukkit {

	private static Server server;

	/**
	 * Overwrites freely, unlike Bukkit, which throws once a server is set.
	 */
	static void setServer(Server server){
		Bukkit.server = server;
	}

	public static Logger getLogger(){
		return server.getLogger();
	}

	public static CommandSender getConsoleSender(){
		return server.getConsoleSender();
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine){
		return server.dispatchCommand(sender, commandLine);
	}
}
