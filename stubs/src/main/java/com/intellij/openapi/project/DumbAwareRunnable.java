// Stands in for the IntelliJ Platform's DumbAwareRunnable.
package com.intellij.openapi.project;

public interface DumbAwareRunnable extends Runnable, DumbAware { }
