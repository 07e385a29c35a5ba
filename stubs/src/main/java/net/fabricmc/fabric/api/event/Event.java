// Stand-in for the host's Fabric API class (not served here): an event keeps its callbacks and fires them.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    /** The factory turns the registered callbacks into one callback that calls them all in order. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invokerFactory.apply(listeners);
    }

    /** A server process starts with no callbacks; the stand-in loader clears them before it loads mods. */
    public static void clearAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}
