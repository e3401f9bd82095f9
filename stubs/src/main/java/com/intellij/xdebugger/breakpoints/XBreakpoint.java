// Stands in for the IntelliJ Platform's XBreakpoint.
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;

public interface XBreakpoint<P extends XBreakpointProperties> {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    XBreakpointType<?, P> getType();

    P getProperties();

    XSourcePosition getSourcePosition();

    XExpression getConditionExpression();

    void setCondition(String condition);
}
