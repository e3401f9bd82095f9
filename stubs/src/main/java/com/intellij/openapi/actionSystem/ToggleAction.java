// Stands in for the IntelliJ Platform's ToggleAction: an action with an on/off state.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ToggleAction extends AnAction implements Toggleable {
    public ToggleAction(String text, String description, Icon icon) { super(text, description, icon); }

    public abstract boolean isSelected(AnActionEvent e);

    public abstract void setSelected(AnActionEvent e, boolean state);

    @Override public void actionPerformed(AnActionEvent e) {
        boolean state = !isSelected(e);
        setSelected(e, state);
        Toggleable.setSelected(e.getPresentation(), state);
    }

    @Override public void update(AnActionEvent e) { Toggleable.setSelected(e.getPresentation(), isSelected(e)); }
}
