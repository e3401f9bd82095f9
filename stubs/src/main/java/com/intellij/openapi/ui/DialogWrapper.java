// Stands in for the IntelliJ Platform's DialogWrapper: a modal dialog around the plug-in's center panel.
// Headless, showAndGet() keeps the dialog open (a nested event loop on the dispatch thread) until OK or
// Cancel is pressed through the open-dialog list, as a user would.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;
    private static final List<DialogWrapper> OPEN = new CopyOnWriteArrayList<>();
    private final JPanel contentPane = new JPanel(new BorderLayout());
    private String title = "";
    private boolean okEnabled = true;
    private int exitCode = CANCEL_EXIT_CODE;
    private SecondaryLoop loop;

    protected DialogWrapper(Project project) { }

    protected DialogWrapper(Project project, boolean canBeParent) { }

    /** The dialogs showing now, the newest last. */
    public static List<DialogWrapper> getOpenDialogs() { return List.copyOf(OPEN); }

    protected abstract JComponent createCenterPanel();

    protected void init() {
        JComponent center = createCenterPanel();
        if (center != null) contentPane.add(center, BorderLayout.CENTER);
    }

    public JComponent getContentPane() { return contentPane; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public boolean isOKActionEnabled() { return okEnabled; }

    public void setOKActionEnabled(boolean enabled) { okEnabled = enabled; }

    public int getExitCode() { return exitCode; }

    public boolean showAndGet() {
        show();
        return exitCode == OK_EXIT_CODE;
    }

    public void show() {
        OPEN.add(this);
        if (EventQueue.isDispatchThread()) {
            loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            loop.enter();
        }
    }

    /** The OK button: does nothing while it is disabled. */
    protected void doOKAction() {
        if (okEnabled) close(OK_EXIT_CODE);
    }

    public void doCancelAction() { close(CANCEL_EXIT_CODE); }

    public final void clickOk() { doOKAction(); }

    public void close(int exitCode) {
        this.exitCode = exitCode;
        dispose();
    }

    protected void dispose() {
        OPEN.remove(this);
        if (loop != null) loop.exit();
    }
}
