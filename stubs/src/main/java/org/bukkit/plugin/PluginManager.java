// Stand-in for the server API: registers listeners and calls every @EventHandler whose parameter
// type the event is an instance of, in priority order LOWEST to MONITOR.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Listener owner, Method method, int priority) {}

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Unlike Bukkit, this ignores the plugin argument and finds only public handler methods, not
     * private or protected ones.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, h.priority().ordinal()));
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    /**
     * Unlike Bukkit, which skips handlers set to ignore cancelled events, every matching handler
     * runs here, cancelled or not.
     */
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try { h.method.invoke(h.owner, event); }
            catch (InvocationTargetException e) { Bukkit.getServer().report(e.getCause()); }
            catch (IllegalAccessException e) { Bukkit.getServer().report(e); }
        }
    }
}
