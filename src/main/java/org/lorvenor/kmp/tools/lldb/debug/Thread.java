/*
 * Describes one target thread with its stop reason, stop details and frames, as listed by
 * getThreads. Within this package the name shadows java.lang.Thread.
 */
package org.lorvenor.kmp.tools.lldb.debug;

import java.util.List;

/** 描述目标进程中的一个线程及其调用栈。 */
public class Thread {
    /**
     * id is kept apart from indexId; engine calls taking threadIndexId want indexId.
     */
    private int id;
    private int indexId;   // lldb 线程索引 ID，用于选择线程及查询栈帧、变量
    private String name;
    private String queueName;
    private StopReason stopReason;
    private StopInfo stopInfo;
    private List<Frame> frames;

    public int getId() { return id; }
    public int getIndexId() { return indexId; }
    public String getName() { return name; }
    public String getQueueName() { return queueName; }
    public StopReason getStopReason() { return stopReason; }
    public StopInfo getStopInfo() { return stopInfo; }
    public List<Frame> getFrames() { return frames; }
}
