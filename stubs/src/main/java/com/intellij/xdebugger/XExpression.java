// Stands in for the IntelliJ Platform's XExpression: the text of a watch or breakpoint condition.
package com.intellij.xdebugger;

public class XExpression {
    private final String expression;

    public XExpression(String expression) { this.expression = expression; }

    public String getExpression() { return expression; }
}
