package org.lorvenor.kmp.tools.lldb.debug;

/**
 * 调试引擎异步事件监听器。
 */
public interface EngineEventListener {
  /**
   * 接收一次调试事件。
   *
   * @param event native 发出的调试事件。
   */
  void onEvent(DebugEvent event);
}
