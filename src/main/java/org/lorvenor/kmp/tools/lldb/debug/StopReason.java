package org.lorvenor.kmp.tools.lldb.debug;

/** 调试目标进程停止的原因。 */
public enum StopReason {
    /**
     * Declaration order fixes each constant's ordinal(), so reordering changes those values.
     */
    NONE,                   // 进程没有停下来，或没有停止原因
    BREAKPOINT,             // 停在断点上
    WATCHPOINT,             // 停在数据观察点上
    SIGNAL,                 // 进程收到操作系统信号
    EXCEPTION,              // 进程发生异常
    STEP,                   // 单步等动作完成
    EXEC,                   // 进程调用 exec，当前进程已被新程序替换。
    THREAD_EXITING,         // 有一个线程正在退出
}
