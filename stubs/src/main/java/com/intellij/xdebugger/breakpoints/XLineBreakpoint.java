// Stands in for the IntelliJ Platform's XLineBreakpoint: a breakpoint on a 0-based line of a file.
package com.intellij.xdebugger.breakpoints;

public interface XLineBreakpoint<P extends XBreakpointProperties> extends XBreakpoint<P> {
    int getLine();

    String getFileUrl();

    String getPresentableFilePath();

    @Override XLineBreakpointType<P> getType();
}
