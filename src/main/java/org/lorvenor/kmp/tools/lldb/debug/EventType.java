package org.lorvenor.kmp.tools.lldb.debug;

/** 调试事件类型。 */
public enum EventType {
    /** 进程状态变化事件。 */
    PROCESS_STATE_CHANGED,
    /** 断点命中事件。 */
    BREAKPOINT_HIT,
    /** stdout 数据事件。 */
    STDOUT_DATA,
    /** stderr 数据事件。 */
    STDERR_DATA,
    /** 断点新增事件。 */
    BREAKPOINT_ADDED,
    /** 断点删除事件。 */
    BREAKPOINT_REMOVED,
    /** 断点修改事件。 */
    BREAKPOINT_MODIFIED,
}
