// Stands in for the IntelliJ Platform's ActionToolbar: one button per action of the group; a click updates the
// action, then performs it when it is enabled, with the target component's data.
package com.intellij.openapi.actionSystem;

import java.awt.FlowLayout;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ActionToolbar {
    public static final java.awt.Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new java.awt.Dimension(22, 22);
    private final String place;
    private final JPanel component = new JPanel();
    private JComponent targetComponent;

    public ActionToolbar(String place, ActionGroup group, boolean horizontal) {
        this.place = place;
        if (horizontal) component.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        else component.setLayout(new BoxLayout(component, BoxLayout.Y_AXIS));
        // Children are read once, with a null event, so actions added later get no button, unlike
        // the platform's toolbar, which updates its actions.
        for (AnAction action : group.getChildren(null)) {
            Presentation p = action.getTemplatePresentation();
            JButton button = p.getIcon() != null ? new JButton(p.getIcon()) : new JButton(p.getText());
            button.setToolTipText(p.getText());
            button.addActionListener(e -> perform(action));
            component.add(button);
        }
    }

    private void perform(AnAction action) {
        DataContext context = id -> targetComponent == null ? null : ActionManager.dataOf(targetComponent, id);
        AnActionEvent event = AnActionEvent.createFromAnAction(action, context, place);
        action.update(event);
        if (event.getPresentation().isEnabledAndVisible()) action.actionPerformed(event);
    }

    public JComponent getComponent() { return component; }

    public JComponent getTargetComponent() { return targetComponent; }

    public void setTargetComponent(JComponent targetComponent) { this.targetComponent = targetComponent; }

    public String getPlace() { return place; }
}
