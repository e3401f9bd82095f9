// Stands in for the IntelliJ Platform's ExtensionPointName: the descriptor's extensions by point name.
package com.intellij.openapi.extensions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtensionPointName<T> {
    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();
    private final String name;

    public ExtensionPointName(String name) { this.name = name; }

    public static <T> ExtensionPointName<T> create(String name) { return new ExtensionPointName<>(name); }

    /** The stand-in IDE registers what plugin.xml declares here. */
    public static void register(String name, Object extension) {
        REGISTRY.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(extension);
    }

    @SuppressWarnings("unchecked")
    public List<T> getExtensionList() { return (List<T>) (List<?>) REGISTRY.getOrDefault(name, List.of()); }

    public String getName() { return name; }
}
