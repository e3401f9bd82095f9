// Stands in for the IntelliJ Platform's RunnerSettings.
package com.intellij.execution.configurations;

public interface RunnerSettings {
}
