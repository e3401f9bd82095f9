// Stands in for the IntelliJ Platform's Toggleable: the selected state of a toggle action's presentation.
package com.intellij.openapi.actionSystem;

public interface Toggleable {
    String SELECTED_KEY = "selected";

    static void setSelected(Presentation presentation, boolean selected) { presentation.putClientProperty(SELECTED_KEY, selected); }

    static boolean isSelected(Presentation presentation) { return Boolean.TRUE.equals(presentation.getClientProperty(SELECTED_KEY)); }
}
