// Stands in for the IntelliJ Platform's XValue: a value shown in the debugger's trees.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
    public abstract void computePresentation(XValueNode node, XValuePlace place);
}
