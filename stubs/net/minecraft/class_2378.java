// Stand-in for Minecraft's Registry (class_2378): keeps entries by id in registration order and
// refuses a second entry under one id.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> {
    private final Map<class_2960, T> entries = new LinkedHashMap<>();

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        if (registry.entries.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate registration for " + id);
        }
        return entry;
    }

    public T get(class_2960 id) {
        return entries.get(id);
    }

    public Map<class_2960, T> entries() {
        return Collections.unmodifiableMap(entries);
    }
}
