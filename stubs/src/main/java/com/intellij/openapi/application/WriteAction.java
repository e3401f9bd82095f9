// Stands in for the IntelliJ Platform's WriteAction: write actions just run.
package com.intellij.openapi.application;

public final class WriteAction {
    public static <E extends Throwable> void run(ReadAction.ThrowableRunnable<E> action) throws E { action.run(); }

    public static <T, E extends Throwable> T compute(ReadAction.ThrowableComputable<T, E> action) throws E { return action.compute(); }
}
