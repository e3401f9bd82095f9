/*
 * Describes one thread of the debugged process: IDs of int and long width, name, queue, stop
 * reason, suspended and current flags, a top frame, and a preview of frames with a total count and
 * truncation flag. Values are read through getters only.
 */
package org.lorvenor.kmp.tools.ohos.debugger.jni;

/**
 * 进程线程信息
 */
public class ThreadInfo {
    private int threadId;
    private long threadHandle;
    // 线程名字
    private String name;
    private String queue;
    private long systemThreadId;
    private String stopReason;
    private boolean suspended;
    private boolean currentThread;
    private StackFrameInfo topFrame;
    private StackFrameInfo[] previewFrames;
    private int totalFrameCount;
    private boolean framesTruncated;
    public int getThreadId() { return threadId; }
    public long getThreadHandle() { return threadHandle; }
    public String getName() { return name; }
    public String getQueue() { return queue; }
    public long getSystemThreadId() { return systemThreadId; }
    public String getStopReason() { return stopReason; }
    public boolean isSuspended() { return suspended; }
    /**
     * Reads the currentThread field; the getter name drops the Thread suffix.
     */
    public boolean isCurrent() { return currentThread; }
    public StackFrameInfo getTopFrame() { return topFrame; }
    public StackFrameInfo[] getPreviewFrames() { return previewFrames; }
    public int getTotalFrameCount() { return totalFrameCount; }
    public boolean isFramesTruncated() { return framesTruncated; }
}
