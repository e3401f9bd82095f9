// Stands in for the IntelliJ Platform's Executor: Run or Debug.
package com.intellij.execution;

public abstract class Executor {
    public abstract String getId();
}
