// Stands in for the IntelliJ Platform's XLineBreakpointType: breakpoints set on a line of a file.
package com.intellij.xdebugger.breakpoints;

public abstract class XLineBreakpointType<P extends XBreakpointProperties> extends XBreakpointType<XLineBreakpoint<P>, P> {
    protected XLineBreakpointType(String id, String title) { super(id, title); }
}
