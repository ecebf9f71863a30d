// Stand-in for the Bukkit Server and a Minecraft server, not the real ones (see README.md): it loads
// each plugin from a plugin.yml on the classpath and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final File folder;
	private final PrintStream out;
	private final Logger logger = Logger.getAnonymousLogger();
	private final PluginManager pluginManager = new PluginManager();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();
	private final Map<String, String> permissionDefaults = new HashMap<String, String>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Set<String> ops = new HashSet<String>();
	private final CommandSender console = new Sender("CONSOLE");

	public Server(File folder, PrintStream out){
		this.folder = folder;
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler(){
			public void publish(LogRecord record){
				out.println("[" + record.getLevel() + "] " + strip(record.getMessage()));
			}
			public void flush(){
			}
			public void close(){
			}
		});
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		server.loadPlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while((line = in.readLine()) != null)
			if(!server.console(line))
				return;
		server.stop();
	}

	// makes each plugin named by a plugin.yml, gives it plugins/<name>/ and enables it
	@SuppressWarnings("unchecked")
	public void loadPlugins() throws Exception {
		File pluginsFolder = new File(folder, "plugins");
		pluginsFolder.mkdir();
		Enumeration<URL> ymls = getClass().getClassLoader().getResources("plugin.yml");
		while(ymls.hasMoreElements()){
			Map<String, Object> yml;
			try(InputStream in = ymls.nextElement().openStream()){
				yml = new Yaml().load(in);
			}
			JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
			plugin.init(this, new File(pluginsFolder, (String) yml.get("name")));
			Map<String, Map<String, Object>> pluginCommands = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
			for(Map.Entry<String, Map<String, Object>> command : pluginCommands.entrySet()){
				// Bukkit keeps a clashing command reachable under a label prefixed with the
				// plugin's name; here a later plugin.yml simply replaces an earlier plugin's entry
				// for the same name or alias.
				commands.put(command.getKey(), plugin);
				for(String alias : (List<String>) command.getValue().getOrDefault("aliases", List.of()))
					commands.put(alias, plugin);
			}
			Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
			for(Map.Entry<String, Map<String, Object>> permission : permissions.entrySet())
				permissionDefaults.put(permission.getKey(), String.valueOf(permission.getValue().get("default")));
			plugins.add(plugin);
			plugin.onEnable();
		}
	}

	// one console line; false once the server has stopped
	public boolean console(String line){
		line = line.trim();
		String[] words = line.split(" +");
		if(line.startsWith("/"))
			dispatchCommand(console, line.substring(1));
		else if(words[0].equals("join")){
			Player player = new OnlinePlayer(words[1]);
			players.put(words[1], player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		}
		else if(words[0].equals("quit"))
			players.remove(words[1]);
		else if(words[0].equals("op"))
			ops.add(words[1]);
		else if(words[0].equals("hit")){
			EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(players.get(words[1]), players.get(words[2]));
			pluginManager.callEvent(event);
			out.println(words[1] + " hits " + words[2] + ": " + (event.isCancelled() ? "cancelled" : "dealt"));
		}
		else if(words[0].equals("stop")){
			stop();
			return false;
		}
		else if(words.length > 1 && words[1].startsWith("/")){
			if(players.containsKey(words[0]))
				dispatchCommand(players.get(words[0]), line.substring(words[0].length()).trim().substring(1));
			else
				out.println(words[0] + " is not online");
		}
		else
			out.println("Unknown command");
		return true;
	}

	// runs a command by its plugin.yml name or alias, with the label as typed; as no plugin.yml
	// sets a usage, a command that returns false sends the sender the default one, /<label>
	public boolean dispatchCommand(CommandSender sender, String commandLine){
		String[] words = commandLine.trim().split(" +");
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if(plugin == null){
			sender.sendMessage("Unknown command");
			return false;
		}
		// Bukkit passes the command's registered Command object; this stub passes a new, empty
		// Command on each call, so a plugin cannot read the command's name or settings from it.
		if(!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length)))
			sender.sendMessage("/" + words[0]);
		return true;
	}

	public void stop(){
		for(JavaPlugin plugin : plugins)
			plugin.onDisable();
	}

	public PluginManager getPluginManager(){
		return pluginManager;
	}

	public Collection<Player> getOnlinePlayers(){
		return players.values();
	}

	public Logger getLogger(){
		return logger;
	}

	public CommandSender getConsoleSender(){
		return console;
	}

	private String strip(String message){
		return message.replaceAll("\u00A7.", "");
	}

	private class Sender implements CommandSender {

		private final String name;

		Sender(String name){
			this.name = name;
		}

		public void sendMessage(String message){
			out.println(name + ": " + strip(message));
		}

		public String getName(){
			return name;
		}
	}

	// a player's UUID is the offline-mode one, made from the name
	private class OnlinePlayer extends Sender implements Player {

		OnlinePlayer(String name){
			super(name);
		}

		public UUID getUniqueId(){
			return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
		}

		public String getDisplayName(){
			return getName();
		}

		public boolean hasPermission(String name){
			String given = permissionDefaults.getOrDefault(name, "op");
			// Only the defaults true and op grant anything here; Bukkit also accepts not op, which
			// grants the permission to every player who is not an op, while in this stub it grants
			// it to nobody.
			return given.equals("true") || given.equals("op") && ops.contains(getName());
		}
	}
}
