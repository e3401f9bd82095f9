/*
 * Carries one asynchronous event passed to EngineEventListener.onEvent. The type decides which of
 * the other fields apply, and with no setters the values arrive already filled.
 */
package org.lorvenor.kmp.tools.lldb.debug;

/** 描述 native 层发出的异步调试事件。 */
public class DebugEvent {
  /** 事件类型。 */
  private EventType type;
  /** 进程状态变化后的新状态。 */
  private ProcessState newState;
  /** 断点事件对应的断点 ID。 */
  private int breakpointId;
  /** 进程停止时的详细停止信息。 */
  private StopInfo stopInfo;
  /** stdout/stderr 输出内容。 */
  private String outputData;

  public EventType getType() {
    return type;
  }

  public ProcessState getNewState() {
    return newState;
  }

  public int getBreakpointId() {
    return breakpointId;
  }

  public StopInfo getStopInfo() {
    return stopInfo;
  }

  public String getOutputData() {
    return outputData;
  }
}
