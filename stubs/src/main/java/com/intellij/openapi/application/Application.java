// Stands in for the IntelliJ Platform's Application: one dispatch thread (the AWT event queue), a
// pooled executor, read and write actions that just run, application services and message bus.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import java.awt.EventQueue;
import java.util.concurrent.*;

public class Application extends ComponentManager implements Disposable {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApplicationImpl pooled thread");
        t.setDaemon(true);
        return t;
    });

    public Application() { super(null); }

    public boolean isDispatchThread() { return EventQueue.isDispatchThread(); }

    public boolean isUnitTestMode() { return false; }

    public boolean isHeadlessEnvironment() { return true; }

    /**
     * Stays false even after dispose, unlike the platform's application.
     */
    public boolean isDisposed() { return false; }

    public ModalityState getDefaultModalityState() { return ModalityState.defaultModalityState(); }

    public void invokeLater(Runnable runnable) { EventQueue.invokeLater(guard(runnable)); }

    public void invokeLater(Runnable runnable, ModalityState state) { invokeLater(runnable); }

    /**
     * The expired condition is ignored, so the work still runs; the platform drops work whose
     * condition has expired.
     */
    public void invokeLater(Runnable runnable, ModalityState state, Object expired) { invokeLater(runnable); }

    public void invokeLater(Runnable runnable, Object expired) { invokeLater(runnable); }

    public void invokeAndWait(Runnable runnable) {
        if (isDispatchThread()) { runnable.run(); return; }
        try {
            EventQueue.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw new RuntimeException(e.getCause());
        }
    }

    public void invokeAndWait(Runnable runnable, ModalityState state) { invokeAndWait(runnable); }

    public Future<?> executeOnPooledThread(Runnable runnable) { return pool.submit(guard(runnable)); }

    public <T> Future<T> executeOnPooledThread(Callable<T> callable) { return pool.submit(callable); }

    public ExecutorService getPool() { return pool; }

    public void runReadAction(Runnable runnable) { runnable.run(); }

    public <T> T runReadAction(Computable<T> computable) { return computable.compute(); }

    public void runWriteAction(Runnable runnable) { runnable.run(); }

    public <T> T runWriteAction(Computable<T> computable) { return computable.compute(); }

    public boolean isReadAccessAllowed() { return true; }

    public boolean isWriteAccessAllowed() { return true; }

    /**
     * No check here; the platform's version fails when called off the dispatch thread.
     */
    public void assertIsDispatchThread() { }

    public void assertReadAccessAllowed() { }

    @Override public void dispose() { pool.shutdownNow(); }

    /** Errors in posted work are printed, as the IDE logs them, and do not stop the queue. */
    private static Runnable guard(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                System.err.println("[ide] error in posted work: " + t);
                t.printStackTrace();
            }
        };
    }
}
