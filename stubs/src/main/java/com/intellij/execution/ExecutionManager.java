// Stands in for the IntelliJ Platform's ExecutionManager: starts an environment with its runner, tells
// EXECUTION_TOPIC, and keeps the run contents it started.
package com.intellij.execution;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExecutionManager {
    public static final Topic<ExecutionListener> EXECUTION_TOPIC = new Topic<>("configuration executed", ExecutionListener.class);
    private final Project project;
    private final List<RunContentDescriptor> descriptors = new CopyOnWriteArrayList<>();
    private volatile ExecutionEnvironment lastEnvironment;

    public ExecutionManager(Project project) { this.project = project; }

    public static ExecutionManager getInstance(Project project) { return project.getService(ExecutionManager.class); }

    /**
     * Runs the runner at once on the caller's thread and rethrows its failure; the platform's
     * manager starts runs asynchronously and reports failures to the user rather than to the
     * caller.
     */
    public void execute(ExecutionEnvironment environment) throws ExecutionException {
        ExecutionListener publisher = project.getMessageBus().syncPublisher(EXECUTION_TOPIC);
        String executorId = environment.getExecutor().getId();
        lastEnvironment = environment;
        publisher.processStartScheduled(executorId, environment);
        try {
            environment.getRunner().execute(environment);
        } catch (ExecutionException | RuntimeException e) {
            publisher.processNotStarted(executorId, environment);
            throw e;
        }
    }

    /** What a runner started: kept for the run and debug tool windows. */
    public void contentStarted(ExecutionEnvironment environment, RunContentDescriptor descriptor) {
        if (descriptor == null) return;
        descriptors.add(descriptor);
        if (descriptor.getProcessHandler() != null)
            project.getMessageBus().syncPublisher(EXECUTION_TOPIC).processStarted(environment.getExecutor().getId(), environment, descriptor.getProcessHandler());
    }

    public List<RunContentDescriptor> getRunContentDescriptors() { return List.copyOf(descriptors); }

    /** What the Rerun action starts again. */
    public ExecutionEnvironment getLastEnvironment() { return lastEnvironment; }
}
