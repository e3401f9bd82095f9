// Stands in for the IntelliJ Platform's XDebugProcessStarter: creates the plug-in's debug process for a new session.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;

public abstract class XDebugProcessStarter {
    public abstract XDebugProcess start(XDebugSession session) throws ExecutionException;
}
