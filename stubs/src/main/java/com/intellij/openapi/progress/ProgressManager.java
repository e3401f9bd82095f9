// Stands in for the IntelliJ Platform's ProgressManager: tasks run on the pooled executor, their callbacks on the
// dispatch thread. The tasks still running are counted so a caller can wait.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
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

    /** How many background tasks are still running. */
    public int getRunningTaskCount() { return running.get(); }
}
