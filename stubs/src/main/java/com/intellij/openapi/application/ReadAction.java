// Stands in for the IntelliJ Platform's ReadAction: read actions just run.
package com.intellij.openapi.application;

public final class ReadAction {
    public interface ThrowableComputable<T, E extends Throwable> { T compute() throws E; }

    public interface ThrowableRunnable<E extends Throwable> { void run() throws E; }

    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E { action.run(); }

    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E { return action.compute(); }
}
