// Stands in for the IntelliJ Platform's XStackFrame: a frame's position, presentation, evaluator and variables.
package com.intellij.xdebugger.frame;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

public abstract class XStackFrame extends XValueContainer {
    public XSourcePosition getSourcePosition() { return null; }

    public XDebuggerEvaluator getEvaluator() { return null; }

    public Object getEqualityObject() { return null; }

    /**
     * Unlike the platform, which also sets a frame icon, this stub sets no icon.
     */
    public void customizePresentation(ColoredTextContainer component) {
        XSourcePosition position = getSourcePosition();
        if (position == null) component.append("<frame not available>", SimpleTextAttributes.GRAY_ATTRIBUTES);
        else component.append(position.getFile().getName() + ":" + (position.getLine() + 1), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
}
