// Stands in for the IntelliJ Platform's XValueContainer: a node of the debugger's trees that may have children.
package com.intellij.xdebugger.frame;

public abstract class XValueContainer {
    public void computeChildren(XCompositeNode node) { node.addChildren(XValueChildrenList.EMPTY, true); }
}
