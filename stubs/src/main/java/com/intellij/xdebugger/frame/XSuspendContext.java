// Stands in for the IntelliJ Platform's XSuspendContext: the stacks of a suspended debuggee.
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
    public XExecutionStack getActiveExecutionStack() { return null; }

    public XExecutionStack[] getExecutionStacks() {
        XExecutionStack active = getActiveExecutionStack();
        return active == null ? new XExecutionStack[0] : new XExecutionStack[]{active};
    }
}
