// Stands in for the IntelliJ Platform's RunConfigurationOptions.
package com.intellij.execution.configurations;

public class RunConfigurationOptions extends BaseState {
}
