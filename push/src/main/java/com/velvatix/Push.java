/*
 * Lets a player with the push.use permission run a command as the server console by typing it
 * after /push, while a console sender only gets a log line.
 */
package com.velvatix;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Push extends JavaPlugin{
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
		if(commandLabel.equalsIgnoreCase("push")){
			
			if(!(sender instanceof Player)){
				getLogger().info("You are the console, silly.");				
			} else {
				
				Player p = (Player) sender;
				
				if(p.hasPermission("push.use")){
					if(args.length == 0){
						p.sendMessage("Usage: /push <command>");
					} else {
						StringBuilder builder = new StringBuilder();
						// Each argument is followed by one space, so /push say hi builds "say hi "
						// before dispatch.
						for(String arg : args){
							builder.append(arg).append(" ");
						}
						// Run the joined arguments as a command from the console
						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), builder.toString());
					}					
				} else {
					p.sendMessage(ChatColor.DARK_RED + "You do not have permission to use Push.");
				}								
			}
		}
		// Returning true on every path keeps Bukkit from printing the command's usage text.
		return true;
	}

}
