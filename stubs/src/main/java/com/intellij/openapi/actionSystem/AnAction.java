// Stands in for the IntelliJ Platform's AnAction.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    private final Presentation template = new Presentation();

    protected AnAction() { }

    protected AnAction(String text) { template.setText(text); }

    protected AnAction(String text, String description, javax.swing.Icon icon) { this(text); }

    public Presentation getTemplatePresentation() { return template; }

    public void update(AnActionEvent e) { }

    public abstract void actionPerformed(AnActionEvent e);

    public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }
}
