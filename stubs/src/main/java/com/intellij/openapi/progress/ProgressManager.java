// Stands in for the IntelliJ Platform's ProgressManager: tasks run on the pooled executor, their callbacks on the
// dispatch thread. The tasks still running are counted so a caller can wait.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();
    private final AtomicInteger running = new AtomicInteger();

    public static ProgressManager getInstance() { return INSTANCE; }

    public static void checkCanceled() { }

    public void run(Task task) {
        EmptyProgressIndicator indicator = new EmptyProgressIndicator();
        running.incrementAndGet();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                runTask(task, indicator);
            } finally {
                running.decrementAndGet();
            }
        });
    }

    private static void runTask(Task task, EmptyProgressIndicator indicator) {
        Throwable error = null;
        try {
            task.run(indicator);
        } catch (Throwable t) {
            error = t;
        }
        indicator.running = false;
        Throwable failure = error;
        ApplicationManager.getApplication().invokeAndWait(() -> {
            if (failure != null && !(failure instanceof ProcessCanceledException)) task.onThrowable(failure);
            else if (failure == null && !indicator.isCanceled()) task.onSuccess();
            task.onFinished();
        });
    }

    /**
     * As the IDE's modal progress: called on the dispatch thread, the computation runs on a pooled thread while the
     * dispatch thread goes on with its events, and the call returns its result or throws what it threw.
     */
    @SuppressWarnings("unchecked")
    public <T, E extends Exception> T runProcessWithProgressSynchronously(ThrowableComputable<T, E> process, String progressTitle,
                                                                          boolean canBeCanceled, Project project) throws E {
        if (!EventQueue.isDispatchThread()) return process.compute();
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // The exit is an event, so it can only run once enter has begun to dispatch.
        Future<T> result = ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                return process.compute();
            } finally {
                EventQueue.invokeLater(loop::exit);
            }
        });
        loop.enter();
        try {
            return result.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw (E) e.getCause();
        } catch (InterruptedException e) {
            throw new ProcessCanceledException();
        }
    }

    /** How many background tasks are still running. */
    public int getRunningTaskCount() { return running.get(); }
}
