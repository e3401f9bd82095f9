// Stands in for the IntelliJ Platform's XDebuggerTreeNodeHyperlink: a clickable link in a debugger tree row.
package com.intellij.xdebugger.impl.ui.tree;

import java.awt.event.MouseEvent;

public abstract class XDebuggerTreeNodeHyperlink {
    public abstract void onClick(MouseEvent event);
}
