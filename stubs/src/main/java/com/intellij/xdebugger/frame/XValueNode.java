// Stands in for the IntelliJ Platform's XValueNode: what a value's presentation is written to.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import javax.swing.Icon;

public interface XValueNode {
    void setPresentation(Icon icon, XValuePresentation presentation, boolean hasChildren);

    void setPresentation(Icon icon, String type, String value, boolean hasChildren);
}
