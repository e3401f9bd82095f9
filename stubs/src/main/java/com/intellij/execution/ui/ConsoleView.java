// Stands in for the IntelliJ Platform's ConsoleView: a console that shows printed text and a process's output.
package com.intellij.execution.ui;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.JComponent;

/**
 * Extends Disposable directly, whereas the platform's ConsoleView extends ExecutionConsole, which
 * declares getComponent and getPreferredFocusableComponent.
 */
public interface ConsoleView extends Disposable {
    JComponent getComponent();

    JComponent getPreferredFocusableComponent();

    void print(String text, ConsoleViewContentType contentType);

    void clear();

    void scrollTo(int offset);

    void attachToProcess(ProcessHandler processHandler);

    void setOutputPaused(boolean value);

    boolean isOutputPaused();

    boolean hasDeferredOutput();

    void performWhenNoDeferredOutput(Runnable runnable);

    void setHelpId(String helpId);

    void addMessageFilter(Filter filter);

    void printHyperlink(String hyperlinkText, HyperlinkInfo info);

    int getContentSize();

    boolean canPause();

    AnAction[] createConsoleActions();

    void allowHeavyFilters();
}
