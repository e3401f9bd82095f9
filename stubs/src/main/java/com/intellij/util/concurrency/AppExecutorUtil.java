// Stands in for the IntelliJ Platform's AppExecutorUtil: the application's pooled and scheduled executors.
package com.intellij.util.concurrency;

import com.intellij.openapi.application.ApplicationManager;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AppExecutorUtil {
    private static final ScheduledExecutorService SCHEDULED = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "AppScheduledExecutorService");
        t.setDaemon(true);
        return t;
    });

    public static ScheduledExecutorService getAppScheduledExecutorService() { return SCHEDULED; }

    public static ExecutorService getAppExecutorService() { return ApplicationManager.getApplication().getPool(); }
}
