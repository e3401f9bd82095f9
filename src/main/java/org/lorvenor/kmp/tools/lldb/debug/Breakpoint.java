/*
 * Carries a read-only view of one debugger breakpoint: its id, enabled flag, condition, hit and
 * ignore counters, where it was set (file and line, or function name), an address and its resolved
 * locations. It has no setters or explicit constructor, so instances reach Java code only through
 * what LldbDebugEngine.getBreakpoints gets from its native call.
 */
package org.lorvenor.kmp.tools.lldb.debug;

import java.util.List;

/**
 * 描述调试器中的断点。
 */
public class Breakpoint {

  /**
   * 断点 ID。
   */
  private int id;
  /**
   * 断点是否启用。
   */
  private boolean enabled;
  /**
   * 断点条件表达式。
   */
  private String condition;
  /**
   * 断点命中次数。
   */
  private int hitCount;
  /**
   * 断点忽略次数。
   */
  private int ignoreCount;
  /**
   * 断点所在源文件路径。
   */
  private String file;
  /**
   * 断点所在行号。
   */
  private int line;
  /**
   * 若按函数名断点，对应函数名。
   */
  private String functionName;
  /**
   * 断点地址。
   */
  private long address;
  /**
   * 断点所有位置信息。
   */
  private List<BreakpointLocation> locations;

  public int getId() {
    return id;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getCondition() {
    return condition;
  }

  public int getHitCount() {
    return hitCount;
  }

  public int getIgnoreCount() {
    return ignoreCount;
  }

  public String getFile() {
    return file;
  }

  public int getLine() {
    return line;
  }

  public String getFunctionName() {
    return functionName;
  }

  public long getAddress() {
    return address;
  }

  /**
   * Returns the stored list reference itself.
   */
  public List<BreakpointLocation> getLocations() {
    return locations;
  }
}
