// Stands in for the IntelliJ Platform's ConfigurationFactory: creates a type's run configurations and their options.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class ConfigurationFactory {
    private final ConfigurationType type;

    protected ConfigurationFactory(ConfigurationType type) { this.type = type; }

    public abstract RunConfiguration createTemplateConfiguration(Project project);

    public RunConfiguration createConfiguration(String name, RunConfiguration template) {
        // Makes a new configuration instead of cloning the template as the platform does, so the
        // template's settings are not copied.
        RunConfiguration configuration = createTemplateConfiguration(template.getProject());
        configuration.setName(name);
        return configuration;
    }

    public String getId() { return getName(); }

    public String getName() { return type.getDisplayName(); }

    public ConfigurationType getType() { return type; }

    public Class<? extends BaseState> getOptionsClass() { return RunConfigurationOptions.class; }
}
