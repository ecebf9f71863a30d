/*
 * Runs a Bukkit plugin that keeps two-way friend lists, storing each player's list as one UUID per
 * line in friendslists/<uuid>.txt under the plugin's data folder. onEnable loads two
 * comma-separated maps from disk and onDisable writes them back, while pending requests and PVP
 * flags live only in memory. The /friends and /friend commands arrive in onCommand, which resolves
 * names to UUIDs through the players map and then calls showFriends, addFriend, removeFriend,
 * checkFriend or Help. addFriend and removeFriend rewrite both players' files, so each list
 * mirrors the other.
 */
package com.velvatix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Friends extends JavaPlugin {
	 
	@Override
    public void onEnable() {
        
        // The listener receives this plugin instance, so it can reach the package-private maps
        // declared below.
        getServer().getPluginManager().registerEvents(new FriendsListener(this), this);
        
        // The data folder has to exist before the friendslists subfolder is made, because mkdir
        // creates only the last directory in the path and does not create missing parents.
        if(!getDataFolder().exists())
        	getDataFolder().mkdir();
        File friendslists = new File(getDataFolder().toString() + File.separator + "friendslists");
        if(!friendslists.exists())
        	friendslists.mkdir();
        // Each line of players.txt is split at commas: the first token becomes the key (a player
        // name, as onCommand looks it up) and the second becomes the value (a UUID string).
        try {
        	File file = new File(getDataFolder(), "players.txt");
        	if(file.exists()){
        		BufferedReader br = new BufferedReader(new FileReader(file));
        		String l;
				while ((l = br.readLine()) != null) {
					String[] tokens = l.split(",");
					players.put(tokens[0], tokens[1]);
				}
				br.close();
        	}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
        try {
        	// Each line becomes a requestsCompleted entry, keyed by the UUID of the player whose
        	// request was accepted while that player was offline, with the accepter's UUID as the
        	// value.
        	File file = new File(getDataFolder(), "requestsCompleted.txt");
        	if(file.exists()){
        		BufferedReader br = new BufferedReader(new FileReader(file));
        		String l;
				while ((l = br.readLine()) != null) {
					String[] tokens = l.split(",");
					requestsCompleted.put(tokens[0], tokens[1]);
				}
				br.close();
        	}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
    }
	/**
	 * Maps a player's UUID to the friend-PVP choice made with /friends pvp on|off; it is never
	 * written to disk, so it starts empty after each restart.
	 */
	HashMap<String, Boolean> PVP = new HashMap<String, Boolean>();
	/**
	 * Maps a player name to a UUID string; commands need a name to be a key here before they act
	 * on it.
	 */
	HashMap<String, String> players = new HashMap<String, String>();
	/**
	 * Maps a requester's UUID to the target's UUID, so each player has at most one pending
	 * outgoing request, and a new one replaces the old. It is kept only in memory.
	 */
	HashMap<String, String> requests = new HashMap<String, String>();
	HashMap<String, String> requestsCompleted = new HashMap<String, String>();
	String prefix = ChatColor.AQUA + "[" + ChatColor.GREEN + "Friends" + ChatColor.AQUA + "] ";
	Logger log = Bukkit.getLogger();
	
	/**
	 * Sends one page of command help; "0" (from a bare /friends help) and "1" both show page 1,
	 * and any other string, numeric or not, gets the range error. It always returns false, and
	 * callers ignore the result.
	 */
	public boolean Help(Player sendto, String number){
		String help01 = ChatColor.GOLD + "============[" + ChatColor.GREEN + "Help page 1/3" + ChatColor.GOLD + "]============";
		String help02 = ChatColor.GOLD + "============[" + ChatColor.GREEN + "Help page 2/3" + ChatColor.GOLD + "]============";
		String help03 = ChatColor.GOLD + "============[" + ChatColor.GREEN + "Help page 3/3" + ChatColor.GOLD + "]============";
		String help1 = "\n/friends [page] - Shows your friends list\n/friends help [page] - Shows these help pages";
		String help2 = "\n/friends add <player> - Sends or accepts a friend request\n/friends remove <player> - Removes a friend or denies a friend request";
		String help3 = "\n/friends check <player> - Checks if a player is your friend\n/friends pvp <on/off> - Turns PVP for friends on or off";
		if(number.equals("0")){
			sendto.sendMessage(help01 + help1);
		}
		else if(number.equals("1"))
			sendto.sendMessage(help01 + help1);
		else if(number.equals("2"))
			sendto.sendMessage(help02 + help2);
		else if(number.equals("3"))
			sendto.sendMessage(help03 + help3);
		else
			sendto.sendMessage(prefix + ChatColor.RED + "Help pages only range from 1-3");
		return false;
	}
	
	/**
	 * Reads the friend UUIDs for uuid, marks those that match a currently online player, and sends
	 * the requested page of names with their online status.
	 */
	public boolean showFriends(Player csender, String uuid, Integer page){
		 List<String> friends = new ArrayList<String>();
		 List<String> online = new ArrayList<String>();
		 try {
		    	File friendslist = new File(getDataFolder().toString() + File.separator + "friendslists", uuid + ".txt");
		    	if(friendslist.exists()){
		    		BufferedReader br = new BufferedReader(new FileReader(friendslist));
		    		String l;
					while ((l = br.readLine()) != null) {
						friends.add(l);
						for(Player p: getServer().getOnlinePlayers())
							if(p.getUniqueId().toString().equals(l))
								online.add(l);
					}
					br.close();
		    	}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		// Pages hold seven entries: 14 friends give 14/7 = 2 pages, 15 give 15/7+1 = 3, and 0
		// friends still give 1 page, which shows only the header.
		int friendamt = friends.size();
		int pages;
			if((friendamt % 7) == 0 && friendamt != 0)
				pages = (friendamt/7);
			else if(friendamt == 0)
				pages = 1;
			else
				pages = (friendamt/7)+1;
		
		// Page numbers outside 1..pages get an error listing the valid range, so page 0 or a
		// negative page from the numeric command argument stops here.
		if(page > pages || page <= 0)
			csender.sendMessage(prefix + ChatColor.RED + "That is not a valid page number. Valid pages are 1-" + pages);
    	else{
    		StringBuilder builder = new StringBuilder();
    		builder.append(ChatColor.GREEN+"====[" + ChatColor.GOLD + "friends page " + page +"/" + pages + ChatColor.GREEN + "]====\n");
    		// seven friends per page
    		int x = (page-1)*7; int y = page*7;
    		while(x < y){
    			if(friends.size() > x){
    			String friend = "";
    			// Finds the display name by scanning players for the UUID. If several names map to
    			// it, the last one iterated wins, and if none do, the name stays empty.
    			for(Entry<String, String> entry : players.entrySet()){
    				if(friends.get(x).equals(entry.getValue()))
    					friend = entry.getKey();
    			}
    			if(online.size() >= 1){
    				// The name is turned back into a UUID to test for presence in online, so an
    				// unmatched empty name resolves to null and shows as OFFLINE.
    				if(online.contains(players.get(friend)))
    					builder.append(ChatColor.GREEN + friend + " - " + ChatColor.DARK_GREEN + "ONLINE\n");
    				else
    					builder.append(ChatColor.GREEN + friend + " - " + ChatColor.DARK_GRAY + "OFFLINE\n");
    			}
    			else
    				builder.append(ChatColor.GREEN + friend + " - " + ChatColor.DARK_GRAY + "OFFLINE\n");
    			}
    		// The increment sits outside the size check, so the loop always advances through all
    		// seven slots.
    		x++;}
    		csender.sendMessage(builder.toString());
    	}
    	return false;
	}
	
	/**
	 * Returns false without writing anything when person2 is not in person1's file. Otherwise it
	 * drops each UUID from the other's list, rewrites both files and returns true, even if a write
	 * fails.
	 */
	public boolean removeFriend(String person1, String person2){
		 List<String> friends = new ArrayList<String>();
		 try {
		    	File file = new File(getDataFolder().toString() + File.separator + "friendslists" + File.separator + person1 + ".txt");
		    	if(file.exists()){
		    		BufferedReader br = new BufferedReader(new FileReader(file));
		    		String l;
					while ((l = br.readLine()) != null) {
						friends.add(l);
					}
					br.close();
		    	}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		if(friends.contains(person2)){			
		List<String> friends2 = new ArrayList<String>();
		try {
		    	File file = new File(getDataFolder().toString() + File.separator + "friendslists" + File.separator + person2 + ".txt");
		    	if(file.exists()){
		    		BufferedReader br = new BufferedReader(new FileReader(file));
		    		String l;
					while ((l = br.readLine()) != null) {
						friends2.add(l);
					}
					br.close();
		    	}
					} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		// List.remove(Object) removes only the first matching line.
		friends.remove(person2);
		friends2.remove(person1);
		try {
		    	File file = new File(getDataFolder().toString() + File.separator + "friendslists" + File.separator + person1 + ".txt");
		    	if(!file.exists()){
		    		FileOutputStream fos = new FileOutputStream(file);
		    		fos.flush();
					fos.close();
		    	}
		    	// FileWriter truncates the file, so the whole updated list replaces the old
		    	// contents.
		    	BufferedWriter bw = new BufferedWriter(new FileWriter(file));    
		    	for(int x = 0; x <= friends.size()-1; x++){
					bw.write(friends.get(x));
					bw.newLine();
				}
				bw.flush();
				bw.close();
		    	} catch (IOException ioe) {
				ioe.printStackTrace();
		    	}
		try {
			File file = new File(getDataFolder().toString() + File.separator + "friendslists" + File.separator + person2 + ".txt");
			if(!file.exists()){
		    		FileOutputStream fos = new FileOutputStream(file);
		    		fos.flush();
					fos.close();
				}
		    	BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				for(int x = 0; x <= friends2.size()-1; x++){
					bw.write(friends2.get(x));
					bw.newLine();
				}
				bw.flush();
				bw.close();
				return true;
		    	} catch (IOException ioe) {
				ioe.printStackTrace();
		    	}
		return true;
		}
		return false;
	}
	
	/**
	 * Returns false only when person2 is already in person1's file, and only that file is checked
	 * for a duplicate. Otherwise it appends each UUID to the other's list, rewrites both files and
	 * returns true whether or not the writes succeed.
	 */
	public boolean addFriend(String person1, String person2){
		List<String> friends = new ArrayList<String>();
		try {
		    	File file = new File(getDataFolder().toString() + File.separator + "friendslists" + File.separator + person1 + ".txt");
		    	if(file.exists()){
		    		BufferedReader br = new BufferedReader(new FileReader(file));
		    		String l;
					while ((l = br.readLine()) != null) {
						friends.add(l);
					}
					br.close();
		    	}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if(friends.contains(person2)){
			return false;
		}
		List<String> friends2 = new ArrayList<String>();
		try {
		    	File file = new File(getDataFolder().toString() + File.separator + "friendslists" + File.separator + person2 + ".txt");
		    	if(file.exists()){
		    		BufferedReader br = new BufferedReader(new FileReader(file));
		    		String l;
					while ((l = br.readLine()) != null) {
						friends2.add(l);
					}
					br.close();
		    	}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		friends.add(person2);
		friends2.add(person1);
		try {
	    	File file = new File(getDataFolder().toString() + File.separator + "friendslists" + File.separator + person1 + ".txt");
	    	if(!file.exists()){
	    		FileOutputStream fos = new FileOutputStream(file);
	    		fos.flush();
				fos.close();
	    	}
	    	BufferedWriter bw = new BufferedWriter(new FileWriter(file));    
	    	for(int x = 0; x <= friends.size()-1; x++){
				bw.write(friends.get(x));
				bw.newLine();
			}
			bw.flush();
			bw.close();
	    	} catch (IOException ioe) {
			ioe.printStackTrace();
	    	}
		try {
			File file = new File(getDataFolder().toString() + File.separator + "friendslists" + File.separator + person2 + ".txt");
			if(!file.exists()){
		    		FileOutputStream fos = new FileOutputStream(file);
		    		fos.flush();
					fos.close();
				}
		    	BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				for(int x = 0; x <= friends2.size()-1; x++){
					bw.write(friends2.get(x));
					bw.newLine();
				}
				bw.flush();
				bw.close();
				return true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Only person1's file is consulted, so the answer depends on that side of the pair, and a
	 * missing file means false.
	 */
	public boolean checkFriend(String person1, String person2){
		List<String> friends = new ArrayList<String>();
		try {
		    	File file = new File(getDataFolder().toString() + File.separator + "friendslists" + File.separator + person1 + ".txt");
		    	if(file.exists()){
		    		BufferedReader br = new BufferedReader(new FileReader(file));
		    		String l;
					while ((l = br.readLine()) != null) {
						friends.add(l);
					}
					br.close();
		    	}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if(friends.contains(person2))
			return true;
	
		return false;
	}

	
	/**
	 * Handles both command labels case-insensitively and always returns true, so Bukkit never
	 * prints the registered usage text. Senders other than players are only logged.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
		if(commandLabel.equalsIgnoreCase("friends") || commandLabel.equalsIgnoreCase("friend")){
			if(sender instanceof Player){
				// A bare command shows page 1 of the sender's own list.
				if(args.length == 0)
					showFriends((Player)sender, ((Player)sender).getUniqueId().toString(), 1);
				if(args.length == 1){
					if(args[0].equalsIgnoreCase("help"))
						Help((Player)sender, "0");
					else if(args[0].equalsIgnoreCase("add"))
						sender.sendMessage(prefix + ChatColor.RED + "Please indicate who you wish to add!");
					else if(args[0].equalsIgnoreCase("remove"))
						sender.sendMessage(prefix + ChatColor.RED + "Please indicate who you wish to remove!");
					else if(args[0].equalsIgnoreCase("check"))
						sender.sendMessage(prefix + ChatColor.RED + "Please indicate who you wish to check!");
					else if(args[0].equalsIgnoreCase("pvp"))
						sender.sendMessage(prefix + ChatColor.RED + "Proper usage: /friends pvp <on/off>");
					else{
						try{
						 // A single argument that is not a subcommand is read as a page number,
						 // and anything that fails to parse gets the usage hint.
						 int x = Integer.parseInt(args[0]);
						 showFriends((Player)sender, ((Player)sender).getUniqueId().toString(), x);
						}
						catch(NumberFormatException nfe){
							sender.sendMessage(prefix + "Incorrect usage. Please refer to /friends help");
						}
					}
				}
				if(args.length == 2){
					if(args[0].equalsIgnoreCase("help"))
						Help((Player)sender, args[1]);
					else if(args[0].equalsIgnoreCase("add")){
						// Sending and accepting share this branch: if the other player already has
						// a request pending to the sender, this call accepts it, and otherwise it
						// creates a request.
						String puid = ((Player)sender).getUniqueId().toString();
						if(players.containsKey(args[1])){
						String puidadded = players.get(args[1]);
						if(!checkFriend(puid, puidadded)){
							// answered must be computed before the loop, because the loop removes
							// the reverse request. Example: requests {A:B}, and B runs add A, so
							// puid=B and puidadded=A; requests.get(A) is B, answered is true, the
							// loop removes A:B and befriends them, and no new request B:A is
							// stored.
							boolean answered = puidadded.equals(requests.get(puid)) || puid.equals(requests.get(puidadded));
							if(requests.size() > 0){
								Iterator<Entry<String, String>> it = requests.entrySet().iterator();
								while(it.hasNext()) {
									Entry<String, String> entry = it.next();
									// The sender's own pending request to the same player only
									// produces a warning, and answered is already true, so it is
									// not re-sent.
									if(entry.getKey().equals(puid)){
										if(entry.getValue().equals(puidadded))
											sender.sendMessage(prefix + ChatColor.RED + "You already have a request for that person pending!");
									}
									else if(entry.getKey().equals(puidadded)){
										if(entry.getValue().equals(puid)){
											it.remove();
											// addFriend writes both players' files, so the sender
											// and the requester become friends on disk
											// immediately.
											addFriend(puid, puidadded);
											sender.sendMessage(prefix + "You are now friends with " + args[1]);
											int x = 0;
											// x counts online players whose name matches args[1];
											// when it stays 0, the acceptance is recorded in
											// requestsCompleted under the requester's UUID.
											for(Player p: getServer().getOnlinePlayers()){
												if(p.getName().equals(args[1])){
													x++;
													p.sendMessage(prefix + ((Player)sender).getDisplayName() + ChatColor.GREEN + " is now your friend!");
												}
											}
											// remember the completed request for a player who is offline
											if (x<1)
											requestsCompleted.put(puidadded, puid);
										}
									}
								}
							}
							if(!answered){
								// put replaces any earlier pending request this sender had to
								// someone else.
								requests.put(puid, puidadded);
								sender.sendMessage(prefix + ChatColor.GREEN + "Friend request sent! The other user must use /friend add <yourname> for the request to be completed.");
								for(Player p: getServer().getOnlinePlayers()){
									if(p.getName().equals(args[1]))
										p.sendMessage(prefix + ((Player)sender).getDisplayName() + ChatColor.GREEN + " has sent you a friend request!\n"+ChatColor.GREEN+"To accept this request use /friend add "+sender.getName()+"\nTo deny this request use /friend remove "+sender.getName());
								}
							}
						}
						else
							sender.sendMessage(prefix + ChatColor.GREEN + args[1] + " is already your friend!");
						}
						else
							sender.sendMessage(prefix + ChatColor.RED + "Player has not logged into this server.");
					}
					else if(args[0].equalsIgnoreCase("remove")){
						if(players.containsKey(args[1])){
							String puid = ((Player)sender).getUniqueId().toString();
							String puidremoved = players.get(args[1]);
							// denied is read before the loop for the same reason as answered: the
							// loop deletes the entry that shows the target had asked the sender.
							boolean denied = puid.equals(requests.get(puidremoved));
							if(requests.size() > 0){
								Iterator<Entry<String, String>> it = requests.entrySet().iterator();
								while(it.hasNext()) {
									Entry<String, String> entry = it.next();
									if(entry.getKey().equals(puidremoved)){
										if(entry.getValue().equals(puid)){
											it.remove();
											sender.sendMessage(prefix + ChatColor.GREEN + "Request denied.");
										}
									}
								}
							}
							// When there was no request from that player to deny, the command is
							// treated as removing an existing friend.
							if(!denied){
								if(removeFriend(puid, puidremoved))
									sender.sendMessage(prefix + ChatColor.GREEN + args[1] + " is no longer your friend.");
								else
									sender.sendMessage(prefix + ChatColor.RED + args[1] + " is already not your friend.");
							}
						}
						else
							sender.sendMessage(prefix + ChatColor.RED + "Player has not logged into this server.");
					}
					else if(args[0].equalsIgnoreCase("check")){
						if(players.containsKey(args[1])){
							String friend = players.get(args[1]);
							if(checkFriend(((Player)sender).getUniqueId().toString(), friend))
								sender.sendMessage(prefix + ChatColor.GREEN + args[1] + " is your friend!");
							else
								sender.sendMessage(prefix + ChatColor.RED + args[1] + " is not your friend!");
						}
						else
							sender.sendMessage(prefix + ChatColor.RED + "Player has not logged into this server.");
					}
					else if(args[0].equalsIgnoreCase("pvp")){
						String puid = ((Player)sender).getUniqueId().toString();
						if(args[1].equalsIgnoreCase("on")){
							// The flag is stored under the sender's UUID and overwrites any
							// earlier choice.
							PVP.put(puid, true);
						sender.sendMessage(prefix + ChatColor.GREEN+"PVP for friends turned "+ChatColor.DARK_GREEN+ChatColor.ITALIC+"on");
						}
						else if(args[1].equalsIgnoreCase("off")){
							PVP.put(puid, false);
							sender.sendMessage(prefix + ChatColor.GREEN+"PVP for friends turned "+ChatColor.DARK_RED+ChatColor.ITALIC + "off");
						}
						else
							sender.sendMessage(prefix + ChatColor.RED + "Incorrect usage. Please refer to /friends help");
					}
				}
				// Any call with more than two arguments gets only this message, because the
				// branches above each need an exact argument count.
				if(args.length > 2){
					sender.sendMessage(prefix + "Too many arguments! Please refer to /friends help.");
				}
			}
			else
				log.info("Command for in-game use only!");
		}
		
		return true;
	}
	
	/**
	 * Writes players and requestsCompleted back as key,value lines, replacing each file's
	 * contents. requests and PVP are not saved, so pending requests and PVP choices do not survive
	 * a restart.
	 */
	public void onDisable(){
    	try {
	    	File file = new File(getDataFolder(), "players.txt");
	    	if(!file.exists()){
	    		FileOutputStream fos = new FileOutputStream(file);
	    		fos.flush();
				fos.close();
	    	}
	    	BufferedWriter bw = new BufferedWriter(new FileWriter(file));    
			for(Map.Entry<String,String> e : players.entrySet()){
				bw.write(e.getKey() + "," + e.getValue());
				bw.newLine();
			}
			bw.flush();
			bw.close();
	    	} catch (IOException ioe) {
			ioe.printStackTrace();
	    	}
    	try {
	    	File file = new File(getDataFolder(), "requestsCompleted.txt");
	    	if(!file.exists()){
	    		FileOutputStream fos = new FileOutputStream(file);
	    		fos.flush();
				fos.close();
	    	}
	    	BufferedWriter bw = new BufferedWriter(new FileWriter(file));    
			for(Map.Entry<String,String> e : requestsCompleted.entrySet()){
				bw.write(e.getKey() + "," + e.getValue());
				bw.newLine();
			}
			bw.flush();
			bw.close();
			return;
	    	} catch (IOException ioe) {
			ioe.printStackTrace();
	    	}
	}
}
