// Stands in for the IntelliJ Platform's DataContext: data by id, from where the user acts.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    DataContext EMPTY_CONTEXT = id -> null;

    Object getData(String dataId);

    default <T> T getData(DataKey<T> key) { return key.getData(this); }
}
