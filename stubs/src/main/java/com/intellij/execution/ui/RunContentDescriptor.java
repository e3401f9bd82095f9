// Stands in for the IntelliJ Platform's RunContentDescriptor: a run or debug tab's console, process and title.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import javax.swing.JComponent;

/**
 * Holds only these four values; the platform's descriptor also carries an icon and is Disposable.
 */
public class RunContentDescriptor {
    private final ConsoleView console;
    private final ProcessHandler processHandler;
    private final JComponent component;
    private final String displayName;

    public RunContentDescriptor(ConsoleView console, ProcessHandler processHandler, JComponent component, String displayName) {
        this.console = console;
        this.processHandler = processHandler;
        this.component = component;
        this.displayName = displayName;
    }

    public ConsoleView getExecutionConsole() { return console; }

    public ProcessHandler getProcessHandler() { return processHandler; }

    public JComponent getComponent() { return component; }

    public String getDisplayName() { return displayName; }
}
