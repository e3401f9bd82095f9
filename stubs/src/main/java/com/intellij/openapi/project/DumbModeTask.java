// Stands in for the IntelliJ Platform's DumbModeTask.
package com.intellij.openapi.project;

import com.intellij.openapi.progress.ProgressIndicator;

public abstract class DumbModeTask {
    public abstract void performInDumbMode(ProgressIndicator indicator);
}
