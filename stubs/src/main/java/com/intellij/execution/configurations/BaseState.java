// Stands in for the IntelliJ Platform's BaseState: settings kept as named stored properties with defaults.
package com.intellij.execution.configurations;

import java.util.Map;
import java.util.TreeMap;

public abstract class BaseState {
    private final Map<String, Object> values = new TreeMap<>();

    protected StoredProperty<String> string(String defaultValue) { return new StoredProperty<>(defaultValue); }

    /** The values set so far by name, as the IDE would save them. */
    public synchronized Map<String, Object> getStoredValues() { return new TreeMap<>(values); }

    public static final class StoredProperty<T> {
        private final T defaultValue;
        private String name;

        StoredProperty(T defaultValue) { this.defaultValue = defaultValue; }

        public StoredProperty<T> provideDelegate(Object thisRef, String name) {
            this.name = name;
            return this;
        }

        @SuppressWarnings("unchecked")
        public T getValue(BaseState thisRef) {
            synchronized (thisRef) {
                return thisRef.values.containsKey(name) ? (T) thisRef.values.get(name) : defaultValue;
            }
        }

        public void setValue(BaseState thisRef, T value) {
            synchronized (thisRef) {
                thisRef.values.put(name, value);
            }
        }
    }
}
