// Stands in for the IntelliJ Platform's RunnerAndConfigurationSettings: a run configuration as RunManager keeps it.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;

public class RunnerAndConfigurationSettings {
    private final RunConfiguration configuration;
    private boolean temporary;

    public RunnerAndConfigurationSettings(RunConfiguration configuration) { this.configuration = configuration; }

    public RunConfiguration getConfiguration() { return configuration; }

    public String getName() { return configuration.getName(); }

    public void setName(String name) { configuration.setName(name); }

    public ConfigurationType getType() { return configuration.getType(); }

    public ConfigurationFactory getFactory() { return configuration.getFactory(); }

    public boolean isTemporary() { return temporary; }

    public void setTemporary(boolean temporary) { this.temporary = temporary; }
}
