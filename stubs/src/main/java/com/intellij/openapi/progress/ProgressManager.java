// Stands in for the IntelliJ Platform's ProgressManager: background tasks run on the pooled executor, modal ones
// at once; the callbacks come on the dispatch thread. The tasks still running are counted so a caller can wait.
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
        if (task instanceof Task.Modal) {
            runTask(task, indicator);
            return;
        }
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
            if (failure instanceof ProcessCanceledException || indicator.isCanceled()) task.onCancel();
            else if (failure != null) task.onThrowable(failure);
            else task.onSuccess();
            task.onFinished();
        });
    }

    /** How many background tasks are still running. */
    public int getRunningTaskCount() { return running.get(); }
}
