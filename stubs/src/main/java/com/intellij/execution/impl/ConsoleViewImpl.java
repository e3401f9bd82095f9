// Stands in for the IntelliJ Platform's ConsoleViewImpl: keeps the printed text (shown in a text area) and
// prints an attached process's output as it comes.
package com.intellij.execution.impl;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ConsoleViewImpl implements ConsoleView {
    private final StringBuilder text = new StringBuilder();
    private final JTextArea area = new JTextArea();
    private final JPanel component = new JPanel(new BorderLayout());
    private volatile boolean paused;

    public ConsoleViewImpl(Project project, boolean viewer) {
        area.setEditable(false);
        component.add(new JScrollPane(area), BorderLayout.CENTER);
    }

    /** Everything printed so far, as the console shows it. */
    public String getText() {
        synchronized (text) {
            return text.toString();
        }
    }

    @Override public JComponent getComponent() { return component; }

    @Override public JComponent getPreferredFocusableComponent() { return area; }

    /**
     * Text shows at once and contentType is ignored, while the platform buffers output (see
     * hasDeferredOutput) and colours it by type.
     */
    @Override public void print(String s, ConsoleViewContentType contentType) {
        synchronized (text) {
            text.append(s);
        }
        area.append(s);
    }

    @Override public void clear() {
        synchronized (text) {
            text.setLength(0);
        }
        area.setText("");
    }

    @Override public void scrollTo(int offset) { area.setCaretPosition(Math.min(offset, area.getDocument().getLength())); }

    @Override public void attachToProcess(ProcessHandler processHandler) {
        processHandler.addProcessListener(new ProcessListener() {
            @Override public void onTextAvailable(ProcessEvent event, Key outputType) {
                print(event.getText(), outputType == ProcessOutputTypes.STDERR ? ConsoleViewContentType.ERROR_OUTPUT
                        : outputType == ProcessOutputTypes.SYSTEM ? ConsoleViewContentType.SYSTEM_OUTPUT : ConsoleViewContentType.NORMAL_OUTPUT);
            }

            // Prints the exit line itself, whereas in the platform that line comes from
            // ProcessTerminatedListener, not the console.
            @Override public void processTerminated(ProcessEvent event) {
                print("\nProcess finished with exit code " + event.getExitCode() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
            }
        });
    }

    /**
     * Only records the flag: print keeps appending while paused, unlike the platform.
     */
    @Override public void setOutputPaused(boolean value) { paused = value; }

    @Override public boolean isOutputPaused() { return paused; }

    @Override public boolean hasDeferredOutput() { return false; }

    @Override public void performWhenNoDeferredOutput(Runnable runnable) { runnable.run(); }

    @Override public void setHelpId(String helpId) { }

    /**
     * Filters are dropped, so no links are found in the output.
     */
    @Override public void addMessageFilter(Filter filter) { }

    @Override public void printHyperlink(String hyperlinkText, HyperlinkInfo info) { print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT); }

    @Override public int getContentSize() {
        synchronized (text) {
            return text.length();
        }
    }

    @Override public boolean canPause() { return true; }

    @Override public AnAction[] createConsoleActions() { return new AnAction[0]; }

    @Override public void allowHeavyFilters() { }

    @Override public void dispose() { }
}
