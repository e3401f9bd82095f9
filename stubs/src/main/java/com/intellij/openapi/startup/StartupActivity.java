// Stands in for the IntelliJ Platform's StartupActivity (postStartupActivity, older form).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
    void runActivity(Project project);

    interface DumbAware extends StartupActivity, com.intellij.openapi.project.DumbAware {
    }
}
