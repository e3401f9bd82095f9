// Stands in for the IntelliJ Platform's DefaultDebugExecutor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public class DefaultDebugExecutor extends Executor {
    public static final String EXECUTOR_ID = "Debug";
    /**
     * One static instance, not the executor registered with the platform.
     */
    private static final DefaultDebugExecutor INSTANCE = new DefaultDebugExecutor();

    public static Executor getDebugExecutorInstance() { return INSTANCE; }

    @Override public String getId() { return EXECUTOR_ID; }
}
