// Stands in for the IntelliJ Platform's XDebugProcess: the plug-in's side of a debug session, which the session calls.
package com.intellij.xdebugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.frame.XSuspendContext;

public abstract class XDebugProcess {
    private final XDebugSession session;

    protected XDebugProcess(XDebugSession session) { this.session = session; }

    public final XDebugSession getSession() { return session; }

    public abstract XDebuggerEditorsProvider getEditorsProvider();

    public XBreakpointHandler<?>[] getBreakpointHandlers() { return new XBreakpointHandler<?>[0]; }

    public void sessionInitialized() { }

    public void startPausing() { }

    public void startStepOver(XSuspendContext context) { }

    public void startStepInto(XSuspendContext context) { }

    public void startStepOut(XSuspendContext context) { }

    public void resume(XSuspendContext context) { }

    public void stop() { }

    public boolean isLibraryFrameFilterSupported() { return false; }

    public void registerAdditionalActions(DefaultActionGroup leftToolbar, DefaultActionGroup topToolbar, DefaultActionGroup settings) { }

    /** The run's process, when the session has one (a plain debug session here has none). */
    public ProcessHandler getProcessHandler() { return null; }
}
