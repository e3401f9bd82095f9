// Stands in for the IntelliJ Platform's CustomComponentAction: an action that draws its own toolbar component.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.Presentation;
import javax.swing.JComponent;

public interface CustomComponentAction {
    JComponent createCustomComponent(Presentation presentation, String place);
}
