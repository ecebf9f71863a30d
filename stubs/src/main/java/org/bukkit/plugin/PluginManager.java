// Stand-in for the Bukkit API, not the real one: only what the plugins call (see README.md).
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<Map.Entry<Method, Listener>>();

	public void registerEvents(Listener listener, JavaPlugin plugin){
		// Unlike Bukkit, the plugin argument is ignored and handler parameters go unchecked.
		for(Method method : listener.getClass().getMethods())
			if(method.isAnnotationPresent(EventHandler.class))
				handlers.add(Map.entry(method, listener));
	}

	// hands the event to each registered handler that takes its type
	public void callEvent(Object event){
		for(Map.Entry<Method, Listener> handler : handlers)
			if(handler.getKey().getParameterTypes()[0].isInstance(event)){
				try{
					handler.getKey().invoke(handler.getValue(), event);
				}
				catch(ReflectiveOperationException e){
					throw new IllegalStateException(e);
				}
			}
	}
}
