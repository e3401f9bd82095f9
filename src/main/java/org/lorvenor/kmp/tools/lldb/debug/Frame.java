/*
 * Describes one stack frame as listed by Thread.getFrames: program counter, function, module,
 * source location and whether debug info exists.
 */
package org.lorvenor.kmp.tools.lldb.debug;

/** 描述线程调用栈中的一帧。 */
public class Frame {
    private int index;
    private long pc;
    private String functionName; // 函数名
    private String module;       // 栈帧所属模块
    private SourceLocation location;
    private boolean hasDebugInfo;

    public int getIndex() { return index; }
    public long getPc() { return pc; }
    public String getFunctionName() { return functionName; }
    public String getModule() { return module; }
    public SourceLocation getLocation() { return location; }
    public boolean hasDebugInfo() { return hasDebugInfo; }
}
