// Stand-in for the host's Minecraft registry (not served here): gives each value its id, minecraft:<path>.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new ConcurrentHashMap<>();
    private final Map<T, Identifier> keys = new ConcurrentHashMap<>();
    private final Function<Identifier, T> factory;

    /** The stand-in has no game data, so a value is made the first time its id is named. */
    public Registry(Function<Identifier, T> factory) {
        this.factory = factory;
    }

    public T get(String id) {
        return byId.computeIfAbsent(Identifier.parse(id), key -> {
            T value = factory.apply(key);
            keys.put(value, key);
            return value;
        });
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }
}
