/*
 * Snapshot returned by LldbDebugEngine.getProcessInfo for the current process, with its state held
 * as a ProcessState value.
 */
package org.lorvenor.kmp.tools.lldb.debug;

/** 描述当前已附加或正在运行的调试目标进程。 */
public class ProcessInfo {
    private long pid;            // lldb 返回的进程 ID。
    private String executable;   // 目标进程可执行文件路径。
    private ProcessState state;  // lldb 进程状态枚举。
    private int exitCode;        // 进程退出码，只有退出状态下有意义。

    public long getPid() { return pid; }
    public String getExecutable() { return executable; }
    public ProcessState getState() { return state; }
    public int getExitCode() { return exitCode; }
}
