/*
 * Wraps one debugger stop for the IDE: the platform asks getActiveExecutionStack for the stack to
 * show, which is built once from the stopped thread and the top frame's IDE position.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XSuspendContext

/**
 * 一次停止的挂起上下文：活动栈为停止线程的 [LLDBExecutionStack]。
 *
 * @param stackFrames 停止时的栈（栈顶在前）；栈帧由执行栈按 [LLDBDebugProcess.lastSuspendedStackFrames] 读取
 * @param topFrameIdeSource 栈顶帧在 IDE 中的位置（如命中断点的位置），null 时按 LLDB 路径映射
 */
class LLDBSuspendContext(
    private val process: LLDBDebugProcess,
    private val threadId: Int,
    private val stackFrames: List<StackFrame>,
    private val topFrameIdeSource: XSourcePosition?
) : XSuspendContext() {

    private val activeStack = LLDBExecutionStack(process, threadId, topFrameIdeSource)

    override fun getActiveExecutionStack(): XExecutionStack = activeStack

    /**
     * stackFrames is read only here, for a log-friendly summary such as thread=3, frames=12.
     */
    override fun toString(): String = "LLDBSuspendContext(thread=$threadId, frames=${stackFrames.size})"
}
