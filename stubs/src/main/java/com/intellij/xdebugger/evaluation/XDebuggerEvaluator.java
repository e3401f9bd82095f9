// Stands in for the IntelliJ Platform's XDebuggerEvaluator: evaluates an expression in a stack frame.
package com.intellij.xdebugger.evaluation;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XValue;

public abstract class XDebuggerEvaluator {
    public abstract void evaluate(String expression, XEvaluationCallback callback, XSourcePosition expressionPosition);

    public interface XEvaluationCallback {
        void evaluated(XValue result);

        void errorOccurred(String errorMessage);
    }
}
