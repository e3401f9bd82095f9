// Stands in for the IntelliJ Platform's ActionButton: a toolbar button that performs its action.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import java.awt.Dimension;
import javax.swing.JButton;

public class ActionButton extends JButton {
    public ActionButton(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
        super(presentation.getText(), presentation.getIcon());
        setMinimumSize(minimumSize);
    }
}
