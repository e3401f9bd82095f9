// Stands in for the IntelliJ Platform's XBreakpointHandler: a debug process's handler for one breakpoint type.
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointHandler<B extends XBreakpoint<?>> {
    private final Class<? extends XBreakpointType<B, ?>> breakpointTypeClass;

    protected XBreakpointHandler(Class<? extends XBreakpointType<B, ?>> breakpointTypeClass) { this.breakpointTypeClass = breakpointTypeClass; }

    public abstract void registerBreakpoint(B breakpoint);

    public abstract void unregisterBreakpoint(B breakpoint, boolean temporary);

    public final Class<? extends XBreakpointType<B, ?>> getBreakpointTypeClass() { return breakpointTypeClass; }
}
