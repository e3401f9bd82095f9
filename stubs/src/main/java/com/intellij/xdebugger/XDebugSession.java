// Stands in for the IntelliJ Platform's XDebugSession: holds the plug-in's debug process, its console and tabs,
// the suspend state, and calls the process as the debugger's toolbar and views would.
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointListener;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDebugSession {
    private final Project project;
    private final String sessionName;
    private final ExecutionEnvironment environment;
    private final XDebuggerManager manager;
    private final List<XDebugSessionListener> listeners = new CopyOnWriteArrayList<>();
    private final ConsoleView console;
    private final RunnerLayoutUi ui;
    private XDebugProcess process;
    private XBreakpointListener<XBreakpoint<?>> breakpointListener;
    private volatile XSuspendContext suspendContext;
    private volatile boolean stopped;
    private volatile boolean pauseSupported;

    XDebugSession(Project project, String sessionName, ExecutionEnvironment environment, XDebuggerManager manager) {
        this.project = project;
        this.sessionName = sessionName;
        this.environment = environment;
        this.manager = manager;
        this.console = TextConsoleBuilderFactory.getInstance().createBuilder(project).getConsole();
        this.ui = new RunnerLayoutUi();
        ui.addContent(ui.createContent("ConsoleContent", console.getComponent(), "Console", null, null));
    }

    /** Takes the started process and hands it the project's breakpoints of its types, now and as they change. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void init(XDebugProcess process) {
        this.process = process;
        XBreakpointHandler[] handlers = process.getBreakpointHandlers();
        for (XBreakpointHandler handler : handlers)
            for (XBreakpoint<?> b : manager.getBreakpointManager().getAllBreakpoints())
                if (handler.getBreakpointTypeClass().isInstance(b.getType())) handler.registerBreakpoint(b);
        // Only additions and removals reach the handlers; unlike the platform, enabling, disabling
        // or editing a breakpoint's condition does not re-register it.
        breakpointListener = new XBreakpointListener<>() {
            @Override public void breakpointAdded(XBreakpoint<?> b) {
                for (XBreakpointHandler handler : handlers)
                    if (handler.getBreakpointTypeClass().isInstance(b.getType())) handler.registerBreakpoint(b);
            }

            @Override public void breakpointRemoved(XBreakpoint<?> b) {
                for (XBreakpointHandler handler : handlers)
                    if (handler.getBreakpointTypeClass().isInstance(b.getType())) handler.unregisterBreakpoint(b, false);
            }
        };
        manager.getBreakpointManager().addBreakpointListener(breakpointListener);
    }

    public Project getProject() { return project; }

    public String getSessionName() { return sessionName; }

    public RunProfile getRunProfile() { return environment == null ? null : environment.getRunProfile(); }

    public XDebugProcess getDebugProcess() { return process; }

    public ConsoleView getConsoleView() { return console; }

    public RunnerLayoutUi getUI() { return ui; }

    public RunContentDescriptor getRunContentDescriptor() {
        // Makes a new descriptor on each call, where the platform returns the one kept for the
        // session's tab.
        return new RunContentDescriptor(console, process == null ? null : process.getProcessHandler(), console.getComponent(), sessionName);
    }

    public void addSessionListener(XDebugSessionListener listener) { listeners.add(listener); }

    public boolean isSuspended() { return suspendContext != null && !stopped; }

    public boolean isStopped() { return stopped; }

    public boolean isPauseActionSupported() { return pauseSupported; }

    public void setPauseActionSupported(boolean supported) { pauseSupported = supported; }

    public XSuspendContext getSuspendContext() { return suspendContext; }

    public XStackFrame getCurrentStackFrame() {
        XSuspendContext context = suspendContext;
        return context == null || context.getActiveExecutionStack() == null ? null : context.getActiveExecutionStack().getTopFrame();
    }

    public void positionReached(XSuspendContext context) {
        suspendContext = context;
        for (XDebugSessionListener l : listeners) l.sessionPaused();
    }

    /** The views here are read on demand, so there is nothing cached to rebuild. */
    public void rebuildViews() { }

    /**
     * Records the state for XBreakpointManager.getVerification; the platform updates the
     * breakpoint's icon instead.
     */
    public void setBreakpointVerified(XLineBreakpoint<?> breakpoint) { manager.getBreakpointManager().setVerified(breakpoint, null); }

    public void setBreakpointInvalid(XLineBreakpoint<?> breakpoint, String errorMessage) { manager.getBreakpointManager().setVerified(breakpoint, errorMessage == null ? "invalid" : errorMessage); }

    public void resume() { run(process::resume); }

    public void pause() { if (!stopped) process.startPausing(); }

    /**
     * ignoreBreakpoints has no effect here; in the platform it keeps breakpoints from stopping the
     * step.
     */
    public void stepOver(boolean ignoreBreakpoints) { run(process::startStepOver); }

    public void stepInto() { run(process::startStepInto); }

    public void stepOut() { run(process::startStepOut); }

    /** A resume or step leaves the suspended state before the process runs on (it may stop again at once). */
    private void run(java.util.function.Consumer<XSuspendContext> step) {
        XSuspendContext context = suspendContext;
        if (stopped || context == null) return;
        for (XDebugSessionListener l : listeners) l.beforeSessionResume();
        suspendContext = null;
        for (XDebugSessionListener l : listeners) l.sessionResumed();
        step.accept(context);
    }

    /** As the Stop button: the process stops, listeners hear it, and the session leaves the manager. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        suspendContext = null;
        try {
            // Calls the process's stop directly; the platform ends the run's process handler and
            // finishes the session when that process terminates.
            if (process != null) process.stop();
        } finally {
            if (breakpointListener != null) manager.getBreakpointManager().removeBreakpointListener(breakpointListener);
            for (XDebugSessionListener l : listeners) l.sessionStopped();
            manager.sessionStopped(this);
        }
    }
}
