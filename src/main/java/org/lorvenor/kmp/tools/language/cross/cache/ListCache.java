/*
 * Maps project-plus-path keys to lists over a plain, unsynchronized HashMap; add appends one item
 * and set replaces a whole list.
 */
package org.lorvenor.kmp.tools.language.cross.cache;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListCache<T> extends BaseCache {
    private final Map<String, List<T>> cache;

    public ListCache() {
        cache = new HashMap<>();
    }

    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    public boolean containsKey(Project project, String path) {
        return containsKey(getKey(project, path));
    }

    public List<T> get(Project project, String path) {
        String key = getKey(project, path);
        return get(key);
    }

    /**
     * A missing key yields an immutable empty list that is not stored, so adding to it throws; use
     * add instead.
     */
    public List<T> get(String key) {
        List<T> list = cache.get(key);
        return list == null ? Collections.emptyList() : list;
    }

    public void set(Project project, String path, List<T> items) {
        String key = getKey(project, path);
        set(key, items);
    }

    public void set(String key, List<T> items) {
        // Stores the given list itself, so later changes to that list show through the cache.
        cache.put(key, items);
    }

    public void add(Project project, String path, T item) {
        String key = getKey(project, path);
        add(key, item);
    }

    public void add(String key, T item) {
        // Creates a mutable list the first time a key gets an item.
        cache.computeIfAbsent(key, k -> new ArrayList<>())
                .add(item);
    }

    public void remove(Project project, String path) {
        String key = getKey(project, path);
        remove(key);
    }

    public void remove(String key) {
        cache.remove(key);
    }

    /**
     * Removes every key that begins with the project's string form.
     */
    public void remove(Project project) {
        String keyPrefix = project.toString();
        for (String key : this.keySet()) {
            if (key.startsWith(keyPrefix)) {
                cache.remove(key);
            }
        }
    }

    public Set<String> keySet() {
        // Returns a copy, so keys can be removed while iterating.
        return new HashSet<>(cache.keySet());
    }

    public void clear() {
        cache.clear();
    }

}
