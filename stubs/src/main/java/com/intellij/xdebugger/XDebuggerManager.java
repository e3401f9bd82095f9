// Stands in for the IntelliJ Platform's XDebuggerManager: the project's debug sessions and breakpoints.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDebuggerManager {
    private final Project project;
    private final XBreakpointManager breakpointManager = new XBreakpointManager();
    private final List<XDebugSession> sessions = new CopyOnWriteArrayList<>();
    private volatile XDebugSession currentSession;

    public XDebuggerManager(Project project) { this.project = project; }

    public static XDebuggerManager getInstance(Project project) { return project.getService(XDebuggerManager.class); }

    public XBreakpointManager getBreakpointManager() { return breakpointManager; }

    public XDebugSession[] getDebugSessions() { return sessions.toArray(new XDebugSession[0]); }

    public XDebugSession getCurrentSession() { return currentSession; }

    public XDebugSession startSession(ExecutionEnvironment environment, XDebugProcessStarter starter) throws ExecutionException {
        return start(environment.getRunProfile().getName(), environment, starter);
    }

    /** A session outside a runner: its tab is added to the Debug tool window here. */
    public XDebugSession startSessionAndShowTab(String sessionName, XDebugProcessStarter starter, ExecutionEnvironment environment) throws ExecutionException {
        XDebugSession session = start(sessionName, environment, starter);
        ExecutionManager.getInstance(project).contentStarted(environment, session.getRunContentDescriptor());
        return session;
    }

    /** As the IDE does: the starter makes the process, the session registers its breakpoint handlers, then sessionInitialized. */
    private XDebugSession start(String name, ExecutionEnvironment environment, XDebugProcessStarter starter) throws ExecutionException {
        XDebugSession session = new XDebugSession(project, name, environment, this);
        XDebugProcess process = starter.start(session);
        session.init(process);
        sessions.add(session);
        currentSession = session;
        process.sessionInitialized();
        return session;
    }

    void sessionStopped(XDebugSession session) {
        sessions.remove(session);
        if (currentSession == session) currentSession = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }
}
