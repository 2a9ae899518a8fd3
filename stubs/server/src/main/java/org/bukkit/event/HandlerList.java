/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Keeps every registered @EventHandler method; the host's plug-in manager registers and calls through it. */
public final class HandlerList {
    /**
     * All handlers sit in one static list and are chosen by their parameter type accepting the
     * event, unlike Bukkit, which keeps a HandlerList per event class, found through that class's
     * getHandlerList.
     */
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private record Handler(Listener listener, Method method, EventHandler spec, Plugin plugin) {
    }

    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(handler -> handler.listener == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin == plugin);
    }

    public static void register(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            // A method marked @EventHandler with a wrong signature is skipped silently here, while
            // Bukkit logs it as an invalid EventHandler.
            if (spec == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            HANDLERS.add(new Handler(listener, method, spec, plugin));
        }
    }

    /** Runs the handlers for this event by priority, skipping ignoreCancelled ones once it is cancelled. */
    public static void call(Event event) {
        List<Handler> handlers = new ArrayList<>();
        for (Handler handler : HANDLERS) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) handlers.add(handler);
        }
        handlers.sort(Comparator.comparing(handler -> handler.spec.priority()));
        for (Handler handler : handlers) {
            if (handler.spec.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException failure) {
                Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
                handler.plugin.getLogger().log(Level.SEVERE, "Listener failed on " + event.getClass().getSimpleName()
                        + " to " + handler.listener.getClass().getName(), cause);
            }
        }
    }
}
