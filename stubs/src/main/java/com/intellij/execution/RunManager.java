// Stands in for the IntelliJ Platform's RunManager: the project's run configurations and the selected one.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RunManager {
    private final Project project;
    /**
     * Kept only in memory; the platform's RunManager also saves configurations to the project's
     * workspace.
     */
    private final List<RunnerAndConfigurationSettings> settings = new CopyOnWriteArrayList<>();
    private volatile RunnerAndConfigurationSettings selected;

    public RunManager(Project project) { this.project = project; }

    public static RunManager getInstance(Project project) { return project.getService(RunManager.class); }

    /** A new configuration from the factory's template; it is not added to the list. */
    public RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
        RunConfiguration configuration = factory.createConfiguration(name, factory.createTemplateConfiguration(project));
        return new RunnerAndConfigurationSettings(configuration);
    }

    public void addConfiguration(RunnerAndConfigurationSettings settings) {
        this.settings.removeIf(s -> s.getName().equals(settings.getName()) && s.getType() == settings.getType());
        this.settings.add(settings);
    }

    public List<RunnerAndConfigurationSettings> getAllSettings() { return List.copyOf(settings); }

    public List<RunnerAndConfigurationSettings> getConfigurationSettingsList(ConfigurationType type) {
        return settings.stream().filter(s -> s.getType().getId().equals(type.getId())).toList();
    }

    public RunnerAndConfigurationSettings getSelectedConfiguration() { return selected; }

    public void setSelectedConfiguration(RunnerAndConfigurationSettings settings) { selected = settings; }
}
