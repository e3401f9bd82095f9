// Stands in for the IntelliJ Platform's ToolWindowEx.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;

public interface ToolWindowEx extends ToolWindow {
    void setShowStripeButton(boolean show);

    boolean isShowStripeButton();
}
