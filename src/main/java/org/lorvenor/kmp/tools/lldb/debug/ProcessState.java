package org.lorvenor.kmp.tools.lldb.debug;

/** 目标进程状态枚举。 */
public enum ProcessState{
    /** 无效进程状态。 */
    INVALID,
    /** 进程尚未加载目标。 */
    UNLOADED,
    /** 已连接远程调试服务但尚未启动或附加进程。 */
    CONNECTED,
    /** 正在 attach 到进程。 */
    ATTACHING,
    /** 正在启动进程。 */
    LAUNCHING,
    /** 进程已停止，可读取线程和变量。 */
    STOPPED,
    /** 进程正在运行。 */
    RUNNING,
    /** 正在执行单步操作。 */
    STEPPING,
    /** 进程崩溃。 */
    CRASHED,
    /** 已从调试器 detach。 */
    DETACHED,
    /** 进程已经退出。 */
    EXITED,
    /** 进程已挂起。 */
    SUSPENDED,
}
