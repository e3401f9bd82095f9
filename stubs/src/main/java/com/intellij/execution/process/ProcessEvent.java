// Stands in for the IntelliJ Platform's ProcessEvent: text from a process, or its exit code.
package com.intellij.execution.process;

/**
 * Does not extend EventObject as the platform's class does, so it has no getSource.
 */
public class ProcessEvent {
    private final ProcessHandler processHandler;
    private final String text;
    private final int exitCode;

    public ProcessEvent(ProcessHandler processHandler) { this(processHandler, null, 0); }

    public ProcessEvent(ProcessHandler processHandler, String text) { this(processHandler, text, 0); }

    public ProcessEvent(ProcessHandler processHandler, int exitCode) { this(processHandler, null, exitCode); }

    private ProcessEvent(ProcessHandler processHandler, String text, int exitCode) {
        this.processHandler = processHandler;
        this.text = text;
        this.exitCode = exitCode;
    }

    public ProcessHandler getProcessHandler() { return processHandler; }

    public String getText() { return text; }

    public int getExitCode() { return exitCode; }
}
