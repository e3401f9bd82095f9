// Stands in for the IntelliJ Platform's Computable.
package com.intellij.openapi.util;

public interface Computable<T> {
    T compute();
}
