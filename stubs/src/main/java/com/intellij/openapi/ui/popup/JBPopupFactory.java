// Stands in for the IntelliJ Platform's JBPopupFactory.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DataContext;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public enum ActionSelectionAid { SPEEDSEARCH }

    public static JBPopupFactory getInstance() { return INSTANCE; }

    /**
     * Ignores the selection aid in this stub, which IntelliJ uses for picking items by keyboard.
     */
    public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                            ActionSelectionAid selectionAidMethod, boolean showDisabledActions) {
        return new ListPopup(title, actionGroup, dataContext, showDisabledActions);
    }
}
