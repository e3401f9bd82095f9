// Stands in for the IntelliJ Platform's DefaultExecutionResult.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;

public class DefaultExecutionResult implements ExecutionResult {
    private final ConsoleView console;
    private final ProcessHandler processHandler;

    /**
     * Holds a ConsoleView, where the platform's class takes any ExecutionConsole.
     */
    public DefaultExecutionResult(ConsoleView console, ProcessHandler processHandler) {
        this.console = console;
        this.processHandler = processHandler;
    }

    @Override public ConsoleView getExecutionConsole() { return console; }

    @Override public ProcessHandler getProcessHandler() { return processHandler; }
}
