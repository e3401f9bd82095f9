// Stands in for the IntelliJ Platform's Alarm: delayed requests, run on the dispatch thread or a pooled thread,
// cancelled together; it ends with its parent disposable.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.concurrency.AppExecutorUtil;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
    public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

    private final ThreadToUse threadToUse;
    private final List<ScheduledFuture<?>> requests = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    public Alarm() { this(ThreadToUse.SWING_THREAD); }

    public Alarm(ThreadToUse threadToUse) { this.threadToUse = threadToUse; }

    public Alarm(Disposable parent) { this(ThreadToUse.SWING_THREAD, parent); }

    public Alarm(ThreadToUse threadToUse, Disposable parent) {
        this(threadToUse);
        Disposer.register(parent, this);
    }

    public void addRequest(Runnable request, long delayMillis) {
        if (disposed) return;
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        Runnable run = () -> {
            requests.remove(self[0]);
            if (!disposed) request.run();
        };
        self[0] = AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
            if (threadToUse == ThreadToUse.SWING_THREAD) ApplicationManager.getApplication().invokeLater(run);
            else ApplicationManager.getApplication().executeOnPooledThread(run);
        }, delayMillis, TimeUnit.MILLISECONDS);
        requests.add(self[0]);
    }

    public void addRequest(Runnable request, int delayMillis) { addRequest(request, (long) delayMillis); }

    public int cancelAllRequests() {
        int n = requests.size();
        requests.forEach(f -> f.cancel(false));
        requests.clear();
        return n;
    }

    public boolean isDisposed() { return disposed; }

    @Override public void dispose() {
        disposed = true;
        cancelAllRequests();
    }
}
