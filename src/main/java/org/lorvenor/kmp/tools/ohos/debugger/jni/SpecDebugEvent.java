/*
 * Carries the state reported for one debugger event: what happened, on which thread and
 * breakpoint, the selected thread's stack, every thread in the process, and output captured for
 * this event. All of it is exposed through getters only.
 */
package org.lorvenor.kmp.tools.ohos.debugger.jni;

/**
 * 调试事件
 */
public class SpecDebugEvent {
    // 调试事件类型
    private int eventType;
    // 关联的线程ID
    private int threadId;
    // 停止原因
    private String stopReason;
    // 关联的断点ID
    private int breakpointId;
    // 关联的信号
    private String signalName;
    // 当前线程的栈帧（包含函数名、文件路径、行号等信息）
    private StackFrameInfo[] stackFrames;
    // JNI 汇总的是当前调试线程的完整栈深度，stackFrames 数组可能因预览上限而少于这个值
    private int totalFrameCount;
    // 当前选中线程的栈帧预览是否被截断
    private boolean stackFramesTruncated;
    // 当前进程中所有线程信息
    private ThreadInfo[] allThreads;
    // inferior 在当前事件上抓到的标准输出增量
    private String inferiorStdout;
    // inferior 在当前事件上抓到的标准错误增量
    private String inferiorStderr;
    public int getEventType() { return eventType; }
    public int getThreadId() { return threadId; }
    public String getStopReason() { return stopReason; }
    public int getBreakpointId() { return breakpointId; }
    public String getSignalName() { return signalName; }
    /**
     * Returns the stored array itself, not a copy, so a caller's edits change this event. Check
     * isStackFramesTruncated() before treating it as the whole stack.
     */
    public StackFrameInfo[] getStackFrames() { return stackFrames; }
    public int getTotalFrameCount() { return totalFrameCount; }
    public boolean isStackFramesTruncated() { return stackFramesTruncated; }
    public ThreadInfo[] getAllThreads() { return allThreads; }
    public String getInferiorStdout() { return inferiorStdout; }
    public String getInferiorStderr() { return inferiorStderr; }
}
