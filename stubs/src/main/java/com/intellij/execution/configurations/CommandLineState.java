// Stands in for the IntelliJ Platform's CommandLineState: a state that starts a process and shows it in a console.
package com.intellij.execution.configurations;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;

public abstract class CommandLineState implements RunProfileState {
    private final ExecutionEnvironment environment;

    protected CommandLineState(ExecutionEnvironment environment) { this.environment = environment; }

    public ExecutionEnvironment getEnvironment() { return environment; }

    protected abstract ProcessHandler startProcess() throws ExecutionException;

    @Override
    public ExecutionResult execute(Executor executor, ProgramRunner<?> runner) throws ExecutionException {
        ProcessHandler handler = startProcess();
        // Always builds a fresh text console, whereas the platform's state asks its overridable
        // createConsole, which may return none.
        ConsoleView console = TextConsoleBuilderFactory.getInstance().createBuilder(environment.getProject()).getConsole();
        console.attachToProcess(handler);
        return new DefaultExecutionResult(console, handler);
    }
}
