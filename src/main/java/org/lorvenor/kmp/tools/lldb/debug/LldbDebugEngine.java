/*
 * Wraps one native LLDB engine behind a long handle: the constructor creates it, each other public
 * method except isDestroyed and destroy first checks the handle and then forwards to a matching
 * static native method, and destroy frees it. A handle of 0 marks the engine unusable, so any call
 * after destroy, or after nCreate returned 0, throws IllegalStateException instead of reaching
 * JNI. Null string arguments are swapped for an empty string before being passed down, so those
 * native parameters never receive null from these wrappers. Results come back from the native
 * calls without further checks.
 */
package org.lorvenor.kmp.tools.lldb.debug;

import java.util.List;

import org.lorvenor.kmp.tools.ohos.debugger.jni.LldbNativeLoader;

/**
 * LLDB native 调试引擎的 Java 入口类。
 *
 * <p>使用完毕后调用 {@link #destroy()} 释放 native 资源。
 */
public class LldbDebugEngine {
  static {
    // Runs once at class initialisation, so the JNI library is loaded before the first nCreate
    // call; if the loader throws, the class fails to initialise and no engine can be built.
    LldbNativeLoader.loadLldbDebugJni();
  }

  /**
   * native 指针保存为 long。0 表示已经销毁。
   */
  private long handle;

  /**
   * Creates the native engine right away; if nCreate yields 0 the object starts out in the
   * destroyed state.
   */
  public LldbDebugEngine() {
    this.handle = nCreate();
  }

  /**
   * 销毁 native 引擎并清空 Java 侧 handle。
   */
  public void destroy() {
    // The guard makes destroy idempotent: a second call sees 0 and does nothing, so nDestroy runs
    // at most once per engine.
    if (handle != 0) {
      nDestroy(handle);
      // Clearing the handle after freeing it is what makes later calls fail in checkHandle rather
      // than hand a stale pointer to native code.
      handle = 0L;
    }
  }

  /**
   * Never touches native code, so it can be called at any time, including after destroy.
   */
  public boolean isDestroyed() {
    return handle == 0L;
  }

  /** 使用前校验 native handle 仍然有效，避免对已销毁引擎继续调用 JNI。 */
  private void checkHandle() {
    if (handle == 0L) {
      throw new IllegalStateException("engine already destroyed");
    }
  }

  // ── Setup ───────────────────────────────────────────────────────────────

  /** 注册或替换事件监听器。 */
  public void setEventListener(EngineEventListener listener) {
    checkHandle();
    // The listener is passed as given; unlike the string arguments, null is not replaced.
    nSetEventListener(handle, listener);
  }

  /**
   * 连接远程调试平台。
   *
   * @param url lldb platform URL。
   */
  public boolean connectPlatform(String url) {
    checkHandle();
    // A null URL becomes an empty string before the call; the returned flag is the native result.
    return nConnectPlatform(handle, url != null ? url : "");
  }

  /**
   * 把路径追加到可执行文件搜索路径。
   */
  public boolean appendExecSearchPaths(String path) {
    checkHandle();
    // Same null-to-empty rule as connectPlatform.
    return nAppendExecSearchPaths(handle, path != null ? path : "");
  }

  /**
   * 把路径追加到 debug file 搜索路径，帮助 lldb 定位符号文件。
   */
  public boolean appendDebugFileSearchPaths(String path) {
    checkHandle();
    return nAppendDebugFileSearchPaths(handle, path != null ? path : "");
  }

  /**
   * 让底层 lldb 导入一个 Kotlin 脚本。
   */
  public boolean importKotlinScript(String scriptPath) {
    checkHandle();
    return nImportKotlinScript(handle, scriptPath != null ? scriptPath : "");
  }

  /** 创建 target。 */
  public boolean createTarget() {
    checkHandle();
    return nCreateTarget(handle);
  }

  // ── Attach / Detach ─────────────────────────────────────────────────────

  /** 按 pid attach 到目标进程。 */
  public boolean attach(long pid) {
    checkHandle();
    // The pid goes down unchanged as a long; no range check is done on the Java side.
    return nAttach(handle, pid);
  }

  /** 断开当前进程的 attach 关系。 */
  public boolean detach() {
    checkHandle();
    return nDetach(handle);
  }

  /**
   * 获取当前附加进程的基础信息。
   *
   * @return 进程信息
   */
  public ProcessInfo getProcessInfo() {
    checkHandle();

    // Returns whatever object the native call builds, without a null check here.
    return nGetProcessInfo(handle);
  }

  /**
   * 判断当前调试引擎是否已经成功附加到目标进程。
   *
   * @return true 表示当前已经存在可操作的进程，否则返回 false
   */
  public boolean hasProcess() {
    checkHandle();

    return nHasProcess(handle);
  }

  // ── Process Control ─────────────────────────────────────────────────────

  /** 让目标进程继续运行。 */
  public boolean continueProcess() {
    checkHandle();
    return nContinue(handle);
  }

  /** 暂停目标进程。 */
  public boolean stopProcess() {
    checkHandle();
    return nStop(handle);
  }

  /** 单步跳过。 */
  public boolean stepOver() {
    checkHandle();
    return nStepOver(handle);
  }

  /** 单步进入。 */
  public boolean stepInto() {
    checkHandle();
    return nStepInto(handle);
  }

  /** 跳出当前函数。 */
  public boolean stepOut() {
    checkHandle();
    return nStepOut(handle);
  }

  /**
   * 阻塞等待下一个进程停止事件，通常用于 step/continue 后同步等待结果。
   *
   * @param timeoutSeconds 超时时间，单位秒。
   */
  public boolean waitForStopEvent(int timeoutSeconds) {
    checkHandle();
    // Blocks the calling thread inside native code until a stop event arrives or the timeout
    // passes; the timeout value is passed unchanged, with no check for zero or negative values.
    return nWaitForStopEvent(handle, timeoutSeconds);
  }

  // ── Breakpoints ─────────────────────────────────────────────────────────

  /** 使用文件和行号添加断点。 */
  public int addBreakpointByLocation(String file, int line) {
    checkHandle();
    // A null file becomes an empty string, line is passed unchanged, and the int returned comes
    // straight from the native call.
    return nAddBreakpointByLocation(handle, file != null ? file : "", line);
  }

  /** 按函数名添加断点。 */
  public int addBreakpointByName(String functionName) {
    checkHandle();
    return nAddBreakpointByName(handle, functionName != null ? functionName : "");
  }

  /** 删除指定断点。 */
  public boolean removeBreakpoint(int breakpointId) {
    checkHandle();
    // The breakpoint id is passed through unchecked; the outcome is the native boolean.
    return nRemoveBreakpoint(handle, breakpointId);
  }

  /** 启用或禁用指定断点。 */
  public boolean setBreakpointEnabled(int breakpointId, boolean enabled) {
    checkHandle();
    return nSetBreakpointEnabled(handle, breakpointId, enabled);
  }

  /** 返回所有断点。 */
  public List<Breakpoint> getBreakpoints() {
    checkHandle();
    return nGetBreakpoints(handle);
  }

  // ── Threads & Frames ────────────────────────────────────────────────────

  /** 返回目标进程中的所有线程信息。 */
  public List<Thread> getThreads() {
    // Thread here is this package's Thread class, which shadows java.lang.Thread inside the
    // package, not a JVM thread.
    checkHandle();
    return nGetThreads(handle);
  }

  /**
   * 设置当前线程
   *
   * @param threadIndexId 线程索引
   * @return 是否设置成功
   */
  public boolean setSelectedThread(int threadIndexId) {
    checkHandle();
    // threadIndexId is the lldb index ID from Thread.getIndexId, the same kind of number that
    // setSelectedFrame, getVariables, getRegisterSets and evaluate take.
    return nSetSelectedThread(handle, threadIndexId);
  }

  /**
   * 选择指定线程的栈帧。
   *
   * @param threadIndexId lldb 线程索引 ID。
   * @param frameIndex 栈帧索引。
   */
  public boolean setSelectedFrame(int threadIndexId, int frameIndex) {
    checkHandle();
    return nSetSelectedFrame(handle, threadIndexId, frameIndex);
  }

  /** 返回指定线程栈帧中的变量和参数。 */
  public List<Variable> getVariables(int threadIndexId, int frameIndex) {
    checkHandle();
    // Returns the top-level values of the frame; compound values with hasChildren set are expanded
    // one level at a time through getVariableChildren.
    return nGetVariables(handle, threadIndexId, frameIndex);
  }

  /**
   * 返回结构体、类、集合等复合变量的直接子变量。
   *
   * @param variableId 父变量 ID，由上一层 {@link Variable#getVariableId()} 得到。
   */
  public List<Variable> getVariableChildren(String variableId) {
    checkHandle();
    // A null id becomes an empty string before the native call.
    return nGetVariableChildren(handle, variableId != null ? variableId : "");
  }

  // ── Registers ───────────────────────────────────────────────────────────

  /** 返回指定线程栈帧中的寄存器集合。 */
  public List<RegisterSet> getRegisterSets(int threadIndexId, int frameIndex) {
    checkHandle();
    return nGetRegisterSets(handle, threadIndexId, frameIndex);
  }

  // ── Memory ──────────────────────────────────────────────────────────────

  /**
   * 读取目标进程内存。
   *
   * @param address 目标虚拟地址。
   * @param size 需要读取的字节数。
   * @return 读取到的内存块。
   */
  public MemoryBlock readMemory(long address, long size) {
    checkHandle();
    // Address and size both go down unchanged; the count actually read and any error text come
    // back in the MemoryBlock.
    return nReadMemory(handle, address, size);
  }

  // ── Expression evaluation ───────────────────────────────────────────────

  /**
   * 在指定线程栈帧上执行表达式。
   *
   * @param threadIndexId 线程索引 ID，而非线程 ID。
   * @param frameIndex 栈帧索引。
   * @param expression 要计算的表达式文本。
   * @return 表达式结果。
   */
  public EvalResult evaluate(int threadIndexId, int frameIndex, String expression) {
    checkHandle();
    // A null expression becomes an empty string; the outcome is reported through EvalResult's
    // success and error fields.
    return nEvaluate(handle, threadIndexId, frameIndex, expression != null ? expression : "");
  }

  /**
   * The natives are static and, apart from nCreate, take the handle as their first argument, which
   * is how the native side tells which engine each call is for.
   */
  private native static long nCreate();
  private native static void nDestroy(long handle);
  private native static void nSetEventListener(long handle, EngineEventListener listener);
  private native static boolean nConnectPlatform(long handle, String url);
  private native static boolean nAppendExecSearchPaths(long handle, String path);
  private native static boolean nAppendDebugFileSearchPaths(long handle, String path);
  private native static boolean nImportKotlinScript(long handle, String scriptPath);
  private native static boolean nCreateTarget(long handle);
  private native static boolean nAttach(long handle, long pid);
  private native static ProcessInfo nGetProcessInfo(long handle);
  private native static boolean nHasProcess(long handle);
  private native static boolean nDetach(long handle);
  private native static boolean nContinue(long handle);
  private native static boolean nStop(long handle);
  private native static boolean nStepOver(long handle);
  private native static boolean nStepInto(long handle);
  private native static boolean nStepOut(long handle);
  private native static boolean nWaitForStopEvent(long handle, int timeoutSeconds);
  private native static int nAddBreakpointByLocation(long handle, String file, int line);
  private native static int nAddBreakpointByName(long handle, String functionName);
  private native static boolean nRemoveBreakpoint(long handle, int breakpointId);
  private native static boolean nSetBreakpointEnabled(long handle, int breakpointId, boolean enabled);
  private native static List<Breakpoint> nGetBreakpoints(long handle);
  private native static List<Thread> nGetThreads(long handle);
  private native static boolean nSetSelectedThread(long handle, int threadIndexId);
  private native static boolean nSetSelectedFrame(long handle, int threadIndexId, int frameIndex);
  private native static List<Variable> nGetVariables(long handle, int threadIndexId, int frameIndex);
  private native static List<Variable> nGetVariableChildren(long handle, String variableId);
  private native static List<RegisterSet> nGetRegisterSets(long handle, int threadIndexId, int frameIndex);
  private native static MemoryBlock nReadMemory(long handle, long address, long size);
  private native static EvalResult nEvaluate(long handle, int threadIndexId, int frameIndex, String expression);
}
