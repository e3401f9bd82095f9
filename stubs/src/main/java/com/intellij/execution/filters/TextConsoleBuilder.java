// Stands in for the IntelliJ Platform's TextConsoleBuilder.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;

/**
 * Offers no addFilter or setViewer, unlike the platform's builder.
 */
public class TextConsoleBuilder {
    private final Project project;

    TextConsoleBuilder(Project project) { this.project = project; }

    public ConsoleView getConsole() { return new ConsoleViewImpl(project, true); }
}
