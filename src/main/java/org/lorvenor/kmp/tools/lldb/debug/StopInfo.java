package org.lorvenor.kmp.tools.lldb.debug;

/** 描述进程停止时的详细信息。 */
public class StopInfo {
    private StopReason reason;       // 停止原因
    /**
     * Both IDs are primitive ints and always hold a number, so check getReason first.
     */
    private int breakpointId;        // 断点 ID 当停止原因为 BREAKPOINT 时有效
    private int watchpointId;        // 观察点 ID 当停止原因为 WATCHPOINT 时有效
    private String description;      // 停止原因描述

    public StopReason getReason() { return reason; }
    public int getBreakpointId() { return breakpointId; }
    public int getWatchpointId() { return watchpointId; }
    public String getDescription() { return description; }
}
