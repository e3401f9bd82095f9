// Stands in for the IntelliJ Platform's Processor.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
    boolean process(T t);
}
