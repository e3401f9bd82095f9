// Stands in for the IntelliJ Platform's ProcessAdapter.
package com.intellij.execution.process;

public abstract class ProcessAdapter implements ProcessListener { }
