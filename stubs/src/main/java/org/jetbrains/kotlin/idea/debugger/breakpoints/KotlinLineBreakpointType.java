// Stands in for the Kotlin IDE plug-in's KotlinLineBreakpointType: line breakpoints in Kotlin files.
package org.jetbrains.kotlin.idea.debugger.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;

@SuppressWarnings("rawtypes")
public class KotlinLineBreakpointType extends XLineBreakpointType<XBreakpointProperties> {
    public KotlinLineBreakpointType() { super("kotlin-line", "Kotlin Line Breakpoints"); }
}
