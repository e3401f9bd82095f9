// Stands in for the IntelliJ Platform's ProgressIndicator.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    String getText();

    void setText(String text);

    double getFraction();

    void setFraction(double fraction);

    boolean isIndeterminate();

    void setIndeterminate(boolean indeterminate);

    boolean isCanceled();

    void cancel();

    boolean isRunning();

    default void checkCanceled() { if (isCanceled()) throw new ProcessCanceledException(); }
}
