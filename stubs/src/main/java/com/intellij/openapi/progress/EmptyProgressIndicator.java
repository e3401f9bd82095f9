// Stands in for the IntelliJ Platform's EmptyProgressIndicator: keeps what a task reports.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
    private volatile String text = "";
    private volatile double fraction;
    private volatile boolean indeterminate = true;
    private volatile boolean canceled;
    /**
     * Starts true and has no start or stop; the platform indicator is not running until start is
     * called.
     */
    volatile boolean running = true;

    @Override public String getText() { return text; }

    @Override public void setText(String text) { this.text = text; }

    @Override public double getFraction() { return fraction; }

    @Override public void setFraction(double fraction) { this.fraction = fraction; }

    @Override public boolean isIndeterminate() { return indeterminate; }

    @Override public void setIndeterminate(boolean indeterminate) { this.indeterminate = indeterminate; }

    @Override public boolean isCanceled() { return canceled; }

    @Override public void cancel() { canceled = true; }

    @Override public boolean isRunning() { return running; }
}
