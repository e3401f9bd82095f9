// Stands in for the IntelliJ Platform's WriteIntentReadAction: runs the action.
package com.intellij.openapi.application;

public final class WriteIntentReadAction {
    public static <T, E extends Throwable> T compute(ReadAction.ThrowableComputable<T, E> action) throws E { return action.compute(); }
}
