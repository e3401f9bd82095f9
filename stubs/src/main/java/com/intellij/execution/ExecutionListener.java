// Stands in for the IntelliJ Platform's ExecutionListener (ExecutionManager.EXECUTION_TOPIC).
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import java.util.EventListener;

/**
 * Lacks the platform's processStarting, processTerminating and processTerminated callbacks.
 */
public interface ExecutionListener extends EventListener {
    default void processStartScheduled(String executorId, ExecutionEnvironment env) { }

    default void processStarted(String executorId, ExecutionEnvironment env, ProcessHandler handler) { }

    default void processNotStarted(String executorId, ExecutionEnvironment env) { }
}
