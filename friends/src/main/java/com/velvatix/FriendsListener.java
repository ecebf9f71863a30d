/*
 * Keeps per-player state on the shared plugin object and enforces friend PvP rules. On join, the
 * player's friend-PvP flag is reset to off, their name is mapped to their UUID, and an empty list
 * file named after the UUID is created if absent. Any accepted friend request waiting for them is
 * then announced. A hit between two friends is cancelled when either has the flag off.
 */
package com.velvatix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map.Entry;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class FriendsListener implements Listener {

	public Friends plugin;
    
    public FriendsListener(Friends plugin)
    {
    	this.plugin = plugin;
    }
	
	//creating friend list file on login
	@EventHandler
	public void onLogin(PlayerJoinEvent e)
	{
		String name = e.getPlayer().getName();
		String puid = e.getPlayer().getUniqueId().toString();
		// Every join resets the flag, so friend PvP starts disabled each session.
		plugin.PVP.put(puid, false);
		
		// A name already present keeps its first recorded UUID.
		if(!plugin.players.containsKey(name))
		{
			plugin.players.put(name, puid);
		}
		
		try{
			//Create file
			File file = new File(plugin.getDataFolder().toString() + File.separator + "friendslists", puid + ".txt");
			if(!file.exists())
			{
				FileOutputStream fos = new FileOutputStream(file);
				fos.flush();
				fos.close();
				}
			}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		if(plugin.requestsCompleted.containsKey(puid))
		{
			// Stays empty if no name maps to the stored UUID, so the message then shows no name.
			String friend = "";
			for(Entry<String, String> entry : plugin.players.entrySet())
				if(entry.getValue().equals(plugin.requestsCompleted.get(puid)))
					friend = entry.getKey();
			e.getPlayer().sendMessage(plugin.prefix + friend + " Is now your friend.");
			
			// Removing the entry means the notice is shown only on the first join after
			// acceptance.
			plugin.requestsCompleted.remove(puid);
		}
	}
	
	//Friends cannot hit each other unless both have pvp for friends enabled
	
	@EventHandler
	public void HitEvent(EntityDamageByEntityEvent e)
	{
		    if (e.getEntity() instanceof Player && e.getDamager() instanceof Player) 
		    { 
		    	String puid = ((Player) e.getEntity()).getUniqueId().toString(), puiddamager = ((Player) e.getDamager()).getUniqueId().toString();
		    	if(plugin.checkFriend(puid, puiddamager))
		    	{
		    		if(plugin.PVP.get(puid) == false || plugin.PVP.get(puiddamager) == false)
		    		{
		    			((Player) e.getDamager()).sendMessage(plugin.prefix + ChatColor.RED + "Either you or the person you are trying to hit has pvp for friends disabled.");
		    			e.setCancelled(true);
		    		}
		        }
		    }
	}
	
}
