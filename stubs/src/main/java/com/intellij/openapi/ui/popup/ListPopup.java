// Stands in for the IntelliJ Platform's ListPopup.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DataContext;

public class ListPopup extends JBPopup {
    public ListPopup(String title, ActionGroup group, DataContext dataContext, boolean showDisabledActions) {
        super(title, group, dataContext, showDisabledActions);
    }
}
