// Stands in for the IntelliJ Platform's XBreakpointHandler: a debug process's handler for one breakpoint type.
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointHandler<B extends XBreakpoint<?>> {
    @SuppressWarnings("rawtypes")
    private final Class<? extends XBreakpointType> breakpointTypeClass;

    @SuppressWarnings("rawtypes")
    protected XBreakpointHandler(Class<? extends XBreakpointType> breakpointTypeClass) { this.breakpointTypeClass = breakpointTypeClass; }

    public abstract void registerBreakpoint(B breakpoint);

    public abstract void unregisterBreakpoint(B breakpoint, boolean temporary);

    @SuppressWarnings("rawtypes")
    public final Class<? extends XBreakpointType> getBreakpointTypeClass() { return breakpointTypeClass; }
}
