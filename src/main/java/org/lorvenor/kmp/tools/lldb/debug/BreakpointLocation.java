/*
 * Holds one place a breakpoint resolved to: its id, load address, whether it resolved and is
 * enabled, and its SourceLocation, readable through getters only.
 */
package org.lorvenor.kmp.tools.lldb.debug;

/** 描述断点解析到的一个位置。 */
public class BreakpointLocation {
    private int id;                  // 位置 ID，在所属断点内唯一
    private long address;            // 位置的加载地址
    private boolean resolved;        // 是否已解析到目标中的地址
    private boolean enabled;
    private SourceLocation location; // 位置对应的源码位置

    public int getId() { return id; }
    public long getAddress() { return address; }
    public boolean isResolved() { return resolved; }
    public boolean isEnabled() { return enabled; }
    public SourceLocation getLocation() { return location; }
}
