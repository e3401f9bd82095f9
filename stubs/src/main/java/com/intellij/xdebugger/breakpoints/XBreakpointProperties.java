// Stands in for the IntelliJ Platform's XBreakpointProperties: a breakpoint type's own settings.
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointProperties<T> {
    public abstract T getState();

    public abstract void loadState(T state);
}
