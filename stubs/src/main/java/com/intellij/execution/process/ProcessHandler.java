// Stands in for the IntelliJ Platform's ProcessHandler: listeners, start notification, termination and exit code.
package com.intellij.execution.process;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ProcessHandler extends UserDataHolderBase {
    private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
    private final CountDownLatch terminated = new CountDownLatch(1);
    private volatile boolean startNotified;
    private volatile Integer exitCode;

    public void addProcessListener(ProcessListener listener) { listeners.add(listener); }

    public void addProcessListener(ProcessListener listener, Disposable parent) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    public void removeProcessListener(ProcessListener listener) { listeners.remove(listener); }

    public void startNotify() {
        if (startNotified) return;
        startNotified = true;
        ProcessEvent event = new ProcessEvent(this);
        for (ProcessListener l : listeners) l.startNotified(event);
        startNotified();
    }

    /** Called once listeners know of the start: subclasses begin delivering output here. */
    protected void startNotified() { }

    public void notifyTextAvailable(String text, Key<?> outputType) {
        ProcessEvent event = new ProcessEvent(this, text);
        for (ProcessListener l : listeners) l.onTextAvailable(event, outputType);
    }

    protected void notifyProcessTerminated(int exitCode) {
        this.exitCode = exitCode;
        ProcessEvent event = new ProcessEvent(this, exitCode);
        for (ProcessListener l : listeners) l.processTerminated(event);
        terminated.countDown();
    }

    /**
     * Runs again on every call, while the platform ignores a destroy once termination has begun.
     */
    public void destroyProcess() {
        ProcessEvent event = new ProcessEvent(this);
        for (ProcessListener l : listeners) l.processWillTerminate(event, true);
        destroyProcessImpl();
    }

    /**
     * Kills the process, whereas the platform's detachProcess leaves it running and only stops
     * watching it.
     */
    public void detachProcess() { destroyProcess(); }

    protected abstract void destroyProcessImpl();

    public boolean isProcessTerminated() { return exitCode != null; }

    public Integer getExitCode() { return exitCode; }

    public boolean waitFor() {
        try {
            terminated.await();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean waitFor(long timeoutMillis) {
        try {
            return terminated.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
