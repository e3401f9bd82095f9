// Stands in for the IntelliJ Platform's RunConfiguration.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public interface RunConfiguration extends RunProfile {
    Project getProject();

    ConfigurationFactory getFactory();

    default ConfigurationType getType() { return getFactory().getType(); }

    void setName(String name);

    SettingsEditor<? extends RunConfiguration> getConfigurationEditor();
}
