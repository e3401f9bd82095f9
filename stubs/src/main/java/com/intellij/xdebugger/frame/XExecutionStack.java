// Stands in for the IntelliJ Platform's XExecutionStack: one thread's frames, computed in batches.
package com.intellij.xdebugger.frame;

import java.util.List;

public abstract class XExecutionStack {
    private final String displayName;

    protected XExecutionStack(String displayName) { this.displayName = displayName; }

    public final String getDisplayName() { return displayName; }

    public abstract XStackFrame getTopFrame();

    /**
     * The platform's container must implement errorOccurred; this stub makes it a no-op.
     */
    public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);

    public interface XStackFrameContainer {
        void addStackFrames(List<? extends XStackFrame> stackFrames, boolean last);

        default void errorOccurred(String errorMessage) { }
    }
}
