// Stands in for the IntelliJ Platform's AppExecutorUtil: the application's pooled and scheduled executors.
package com.intellij.util.concurrency;

import com.intellij.openapi.application.ApplicationManager;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AppExecutorUtil {
    // As in the IDE, a scheduled task that blocks does not hold up the others: threads are made as tasks need them.
    private static final ScheduledExecutorService SCHEDULED = Executors.newScheduledThreadPool(64, r -> {
        Thread t = new Thread(r, "AppScheduledExecutorService");
        t.setDaemon(true);
        return t;
    });

    public static ScheduledExecutorService getAppScheduledExecutorService() { return SCHEDULED; }

    public static ExecutorService getAppExecutorService() { return ApplicationManager.getApplication().getPool(); }
}
