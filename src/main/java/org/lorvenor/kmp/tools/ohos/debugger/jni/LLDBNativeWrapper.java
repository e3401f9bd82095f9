/*
 * Declares the static JNI interface of an LLDB-based debugger. ensureLoaded runs first, and
 * initDebugger returns the long debugger handle that most later calls take, until destroyDebugger
 * ends it. Thread, frame and value handles are also longs: calls such as getCurrentThread and
 * selectFrame return them, and other calls take them as arguments. Results come back as booleans,
 * ints, strings or the holder classes in this package.
 */
package org.lorvenor.kmp.tools.ohos.debugger.jni;

import java.util.Map;

public class LLDBNativeWrapper {

    /**
     * Event type codes run from 1 to 5 with no zero value, so a zero code matches none of them.
     */
    public static final int EVENT_TYPE_STOPPED  = 1;
    public static final int EVENT_TYPE_RUNNING  = 2;
    public static final int EVENT_TYPE_EXITED   = 3;
    public static final int EVENT_TYPE_CRASHED  = 4;
    public static final int EVENT_TYPE_OUTPUT   = 5;

    /**
     * Success is 0 and each failure code is a distinct negative number, so checking for a value
     * below zero separates failures from success.
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_INVALID_HANDLE = -1;
    public static final int ERROR_LLDB_FAILED = -2;
    public static final int ERROR_TIMEOUT = -3;
    public static final int ERROR_NOT_STOPPED = -4;
    public static final int ERROR_INVALID_BREAKPOINT = -5;

    // 确保 lldbdebugjni 已加载（JNI 函数调用前必须加载 .so）
    public static void ensureLoaded() {
        // Delegates to LldbNativeLoader. If a native method here is called before the library is
        // loaded, the JVM throws UnsatisfiedLinkError.
        LldbNativeLoader.loadLldbDebugJni();
    }

    // 调试器生命周期（返回 long 句柄）
    public static native long initDebugger(Map<String, String> options);
    /**
     * Ends the lifetime of the handle that initDebugger returned, so it comes last in the sequence
     * of calls for that handle.
     */
    public static native void destroyDebugger(long debuggerHandle);

    public static native boolean loadKotlinScript(long debuggerHandle, String scriptPath);

    // 命令解释器（CLI 交互）
    public static native boolean handleInterpreterCommand(long debuggerHandle, String command);
    /**
     * Has no handle parameter, so the caller cannot pick which debugger's output it reports. Read
     * it right after the matching handleInterpreterCommand call.
     */
    public static native String getLastInterpreterCommandOutput();

    // Platform 属性
    public static native boolean selectPlatform(long debuggerHandle, String platformName);
    public static native boolean connectPlatform(long debuggerHandle, String url);
    public static native boolean setExecSearchPath(long debuggerHandle, String path);

    // 附加
    public static native long attachToProcess(long debuggerHandle, int processId);
    /**
     * Like the interpreter output getter, it has no handle parameter. Read it after an
     * attachToProcess call to get that call's message.
     */
    public static native String getLastAttachErrorMessage();

    // 断点（long 句柄）
    public static native BreakpointInfo setBreakpoint(long debuggerHandle, long targetHandle, String file, int line);
    /**
     * breakpointId is the int that BreakpointInfo.getBreakpointId reports for a setBreakpoint
     * result, and setBreakpointCondition takes the same id.
     */
    public static native boolean deleteBreakpoint(long debuggerHandle, long targetHandle, int breakpointId);
    public static native boolean setBreakpointCondition(long debuggerHandle, long targetHandle, int breakpointId, String condition);

    // 执行控制（线程使用 long 句柄）
    public static native boolean continueExecution(long debuggerHandle);
    /**
     * Step calls act on an explicit long thread handle, such as the one getCurrentThread returns.
     * continueExecution and pauseExecution take only the debugger handle.
     */
    public static native boolean stepOver(long debuggerHandle, long threadHandle);
    public static native boolean stepInto(long debuggerHandle, long threadHandle);
    public static native boolean stepOut(long debuggerHandle, long threadHandle);

    // 指令级步进 (si/ni)
    public static native boolean stepInstructionInto(long debuggerHandle, long threadHandle);
    public static native boolean stepInstructionOver(long debuggerHandle, long threadHandle);
    
    // 执行控制扩展
    public static native boolean pauseExecution(long debuggerHandle);

    public static native boolean detachProcess(long debuggerHandle);

    // 反汇编
    public static native DisassemblyInstructionInfo[] getDisassemblyAroundFrame(
            long debuggerHandle,
            long frameHandle,
            int instructionsBefore,
            int instructionsAfter,
            int maxInstructionCount
    );
    /**
     * Unlike getDisassemblyAroundFrame, this call finds code by thread handle, frame index and an
     * explicit load address rather than by a frame handle. It also takes a maxInstructionCount
     * limit.
     */
    public static native DisassemblyInstructionInfo[] getDisassemblyFromLoadAddress(
            long debuggerHandle,
            long threadHandle,
            int frameIndex,
            long loadAddress,
            int maxInstructionCount
    );

    /**
     * targetAddress has the same long type as DisassemblyInstructionInfo.getAddress, so an address
     * from a disassembly listing can be passed straight through.
     */
    public static native boolean runToAddress(long debuggerHandle, long threadHandle, long targetAddress);

    // 事件等待
    public static native SpecDebugEvent waitForEvent(long debuggerHandle, int timeoutMs);

    // 线程 / 栈（线程 handle 为 long）
    public static native ThreadInfo[] getThreadList(long debuggerHandle, int limit);
    public static native int getThreadCount(long debuggerHandle);
    public static native int getThreadNumFrames(long debuggerHandle, long threadHandle);
    /**
     * selectThread and selectFrame take int indexes rather than handles, and selectFrame returns a
     * long, the type getDisassemblyAroundFrame takes as frameHandle.
     */
    public static native boolean selectThread(long debuggerHandle, int threadIndex);
    public static native StackFrameInfo[] getStackTrace(long debuggerHandle);
    public static native long getCurrentThread(long debuggerHandle);
    public static native long selectFrame(long debuggerHandle, int frameIndex);

    // 变量（栈帧 / 子变量 使用 long 句柄）
    public static native VariableInfo[] getFrameVariables(long debuggerHandle);
    /**
     * Paged counterpart of getFrameVariables. It takes the same debugger handle as
     * clearFrameVariablesPageCache and returns the total count along with the slice.
     */
    public static native FrameVariablesPage getFrameVariablesPage(long debuggerHandle, int offset, int limit);
    /**
     * Takes only the value handle, with no debugger handle, as do getChildVariablesRange and
     * releaseValueHandle.
     */
    public static native VariableInfo[] getChildVariables(long valueHandle);
    /** 分页获取子变量 */
    public static native VariableInfo[] getChildVariablesRange(long valueHandle, int start, int count);
    /**
     * Value handles can be freed one at a time here, or all at once for a debugger with
     * releaseAllValueHandles.
     */
    public static native void releaseValueHandle(long valueHandle);
    public static native void releaseAllValueHandles(long debuggerHandle);
    public static native void clearFrameVariablesPageCache(long debuggerHandle);

    // 表达式求值
    public static native EvaluationResult evaluateExpression(long debuggerHandle, String expression);
}
