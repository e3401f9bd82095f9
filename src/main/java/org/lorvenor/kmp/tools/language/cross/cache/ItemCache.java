/*
 * Key-value cache over plain, unsynchronized HashMaps, keyed by BaseCache's project-plus-path
 * string, with optional expiry. When both timing fields are set, each set records a write time and
 * checkExpire later removes old entries. Otherwise no times are kept and entries stay until they
 * are removed.
 */
package org.lorvenor.kmp.tools.language.cross.cache;

import com.intellij.openapi.project.Project;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ItemCache<T> extends BaseCache {
    Long checkSpan = null;
    Long checkFrequency = null;
    /**
     * Starts at 0, so the first checkExpire with timing enabled always scans.
     */
    Long lastCheckTime = 0L;
    private final Map<String, T> cache;
    private final Map<String, Long> timeCache;

    public ItemCache() {
        this.cache = new HashMap<>();
        this.timeCache = new HashMap<>();
    }

    /**
     * Passing both values non-null turns on write-time tracking; the no-argument form leaves it
     * off.
     */
    public ItemCache(Long checkSpan, Long checkFrequency) {
        this.checkSpan = checkSpan;
        this.checkFrequency = checkFrequency;
        this.cache = new HashMap<>();
        this.timeCache = new HashMap<>();
    }

    public T get(Project project, String path) {
        String key = getKey(project, path);
        return get(key);
    }

    public T get(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return cache.containsKey(key) && cache.get(key) != null ? cache.get(key) : null;
    }

    /**
     * Returns null when the key is absent; the key is removed either way.
     */
    public T pop(String key) {
        T result = get(key);
        remove(key);
        return result;
    }

    public void set(Project project, String path, T item) {
        String key = getKey(project, path);
        set(key, item);
    }

    public void set(String key, T item) {
        cache.put(key, item);
        if (checkSpan != null && checkFrequency != null) {
            timeCache.put(key, new Date().getTime());
        }
    }

    public void remove(Project project, String path) {
        String key = getKey(project, path);
        remove(key);
    }

    public void remove(String key) {
        cache.remove(key);
        if (checkSpan != null && checkFrequency != null) {
            timeCache.remove(key);
        }
    }

    /**
     * Removes every key that starts with the project's string form.
     */
    public void remove(Project project) {
        String keyPrefix = project.toString();
        for (String key : this.keySet()) {
            if (key.startsWith(keyPrefix)) {
                cache.remove(key);
            }
        }
    }

    public boolean containsKey(Project project, String path) {
        String key = getKey(project, path);
        return containsKey(key);
    }

    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    public void clear() {
        cache.clear();
    }

    /**
     * Returns a copy, so callers such as checkExpire can remove entries while iterating.
     */
    public Set<String> keySet() {
        return new HashSet<>(cache.keySet());
    }

    /**
     * Uses fixed 20 s and 5 s windows, and checkSpan and checkFrequency only switch it on.
     * lastCheckTime advances only when a scan runs, so calls scan at most once every 20 s. A scan
     * removes entries set more than 5 s ago.
     */
    public void checkExpire() {
        long current = new Date().getTime();
        if (checkSpan != null && checkFrequency != null) {
            if (lastCheckTime < current - 20 * 1000) {
                for (String key : keySet()) {
                    if (containsKey(key) && timeCache.get(key) < current - 5 * 1000) {
                        remove(key);
                    }
                }
                lastCheckTime = current;
            }
        }
    }

}
