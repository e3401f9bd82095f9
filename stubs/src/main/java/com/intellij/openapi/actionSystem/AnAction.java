// Stands in for the IntelliJ Platform's AnAction.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    public AnAction() { }

    public AnAction(String text) { templatePresentation.setText(text); }

    public AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public AnAction(Icon icon) { templatePresentation.setIcon(icon); }

    public final Presentation getTemplatePresentation() { return templatePresentation; }

    public final String getTemplateText() { return templatePresentation.getText(); }

    /** Takes the other action's text, description and icon. */
    public final void copyFrom(AnAction source) {
        // Shortcuts are not copied here, unlike the platform's copyFrom, which also takes the
        // source's shortcut set.
        templatePresentation.setText(source.templatePresentation.getText());
        templatePresentation.setDescription(source.templatePresentation.getDescription());
        templatePresentation.setIcon(source.templatePresentation.getIcon());
    }

    public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }

    public void update(AnActionEvent e) { }

    public abstract void actionPerformed(AnActionEvent e);

    @Override public String toString() { return String.valueOf(templatePresentation.getText()); }
}
