// Stands in for the IntelliJ Platform's RunConfigurationBase: a run configuration whose settings live in its options (a BaseState).
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class RunConfigurationBase<T> implements RunConfiguration {
    private final Project project;
    private final ConfigurationFactory factory;
    private final BaseState options;
    private String name;

    /**
     * A null factory throws here, whereas the platform's base falls back to plain
     * RunConfigurationOptions when there is no factory.
     */
    protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        this.project = project;
        this.factory = factory;
        this.name = name;
        try {
            this.options = factory.getOptionsClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the options of " + name, e);
        }
    }

    protected RunConfigurationOptions getOptions() { return (RunConfigurationOptions) options; }

    @Override public Project getProject() { return project; }

    @Override public ConfigurationFactory getFactory() { return factory; }

    @Override public String getName() { return name; }

    @Override public void setName(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
