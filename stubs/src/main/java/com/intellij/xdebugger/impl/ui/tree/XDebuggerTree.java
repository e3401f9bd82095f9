// Stands in for the IntelliJ Platform's XDebuggerTree: the Swing tree of the Variables and Watches views.
package com.intellij.xdebugger.impl.ui.tree;

import javax.swing.JTree;

public class XDebuggerTree extends JTree {
}
