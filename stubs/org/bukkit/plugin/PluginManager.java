// Stand-in for the Bukkit API and a server's event bus, written for this project.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /** Hands the event to every @EventHandler method that takes it, in priority order. */
    public void callEvent(Object event) {
        List<Handler> handlers = new ArrayList<>();
        for (Listener listener : listeners) {
            // Only public methods count; Bukkit also finds non-public handlers.
            for (Method method : listener.getClass().getMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler != null && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    handlers.add(new Handler(handler.priority(), listener, method));
                }
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : handlers) {
            // A throwing handler stops the rest and reaches the caller; Bukkit logs it and goes
            // on.
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not pass event " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
