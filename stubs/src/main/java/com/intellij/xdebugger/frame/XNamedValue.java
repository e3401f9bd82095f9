// Stands in for the IntelliJ Platform's XNamedValue: a value with its name.
package com.intellij.xdebugger.frame;

public abstract class XNamedValue extends XValue {
    protected final String myName;

    protected XNamedValue(String name) { myName = name; }

    public final String getName() { return myName; }
}
