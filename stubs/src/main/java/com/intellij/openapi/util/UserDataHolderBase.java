// Stands in for the IntelliJ Platform's UserDataHolderBase: user data kept per key.
package com.intellij.openapi.util;

import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase {
    private final ConcurrentHashMap<Key<?>, Object> userData = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) { return (T) userData.get(key); }

    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key); else userData.put(key, value);
    }
}
