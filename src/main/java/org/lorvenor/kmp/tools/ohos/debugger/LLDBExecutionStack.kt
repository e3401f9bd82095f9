/*
 * Builds the XDebugger frame list for one thread from process.lastSuspendedStackFrames, hiding
 * library frames through LLDBStackFrameFilter when the setting asks for it. Each frame keeps its
 * original LLDB index, while firstFrameIndex from the UI counts positions in the filtered list.
 * When the last stop produced a truncated stack, requests inside the preview are served at once;
 * any later request starts an async full-stack load whose result is added on the EDT. Only the
 * first visible frame receives topFrameIdeSourcePosition.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame

/**
 * LLDB 执行栈实现类
 *
 * 表示某个线程的执行栈，包含该线程的所有栈帧。
 */
class LLDBExecutionStack(
    private val process: LLDBDebugProcess,
    private val threadId: Int,
    private val topFrameIdeSourcePosition: XSourcePosition? = null
) : XExecutionStack("Thread $threadId") {

    companion object {
        private val LOG = Logger.getInstance(LLDBExecutionStack::class.java)
    }

    init {
        val currentStackFrames = process.lastSuspendedStackFrames
        // Logging only; a null frame list is reported as 0 frames.
        LOG.debug(
            "execution stack: threadId=$threadId frames=${currentStackFrames?.size ?: 0} truncated=${process.isLastStopStackTruncated()}"
        )
    }

    /**
     * 在读锁内根据设置过滤库内帧；失败时退回完整栈。
     */
    private fun visibleEntries(stackFrames: List<StackFrame>): List<Pair<Int, StackFrame>> {
        if (stackFrames.isEmpty()) return emptyList()
        val project = process.session.project
        // The hide-library setting is read once, outside the read action.
        val hideLib = process.isHideLibraryExternalFrames()
        return try {
            ReadAction.compute<List<Pair<Int, StackFrame>>, RuntimeException> {
                val visible = if (hideLib) {
                    LLDBStackFrameFilter.visibleFrames(stackFrames, project)
                } else {
                    // Without filtering, each frame is paired with its own position, so the LLDB
                    // index equals the list index.
                    stackFrames.mapIndexed { index, frame -> index to frame }
                }
                LOG.debug(
                    "threadId=$threadId visible=${visible.size}/${stackFrames.size} hideLibrary=$hideLib"
                )
                visible
            }
        } catch (e: Throwable) {
            LOG.warn("visibleEntries: read/filter failed, using full stack (${e.message})")
            stackFrames.mapIndexed { index, frame -> index to frame }
        }
    }

    /**
     * 根据 LLDB 帧下标构建 [XStackFrame]。
     *
     * @param positionOverride 为 true 时（可见列表第一项）使用 [topFrameIdeSourcePosition]；其余帧传 null
     */
    private fun toXStackFrame(
        lldbIndex: Int,
        frame: StackFrame,
        positionOverride: Boolean
    ): XStackFrame = LLDBStackFrame(
        process,
        frame,
        threadId,
        lldbIndex,
        if (positionOverride) topFrameIdeSourcePosition else null,
        positionOverride
    )

    /**
     * 获取可见栈帧中的栈顶帧。
     *
     * @return 可见栈顶的 [XStackFrame]；无帧时 null
     */
    override fun getTopFrame(): XStackFrame? {
        val stackFrames = process.lastSuspendedStackFrames ?: return null
        val visible = visibleEntries(stackFrames)
        if (visible.isEmpty()) {
            LOG.warn("no visible frames, return null")
            return null
        }
        // The top visible frame need not be LLDB frame 0: if frames 0 and 1 are hidden library
        // frames, LLDB frame 2 becomes the top and takes the IDE position override.
        val (lldbIndex, topFrame) = visible[0]
        return toXStackFrame(lldbIndex, topFrame, positionOverride = true)
    }

    /**
     * 懒加载栈帧。栈被截断时首屏走预览栈，请求超出预览范围时才拉完整栈。
     *
     * @param firstFrameIndex 可见帧列表中的起始下标
     * @param container 追加帧的容器
     */
    override fun computeStackFrames(firstFrameIndex: Int, container: XExecutionStack.XStackFrameContainer?) {
        if (container == null) return
        val stackFrames = process.lastSuspendedStackFrames ?: emptyList()
        // An untruncated stack is delivered in a single batch marked as the last one.
        if (!process.isLastStopStackTruncated()) {
            addVisibleSlice(stackFrames, firstFrameIndex, container, lastBatch = true)
            return
        }
        val previewVisibleSize = visibleEntries(stackFrames).size
        // For example, if the preview has 20 frames and 15 are visible, a request from 0 returns
        // those 15 as a non-final batch; a later request starting at 15 falls through to the
        // full-stack load.
        if (firstFrameIndex < previewVisibleSize) {
            addVisibleSlice(stackFrames, firstFrameIndex, container, lastBatch = false)
            return
        }
        process.loadFullStackIfTruncatedAsync { full ->
            ApplicationManager.getApplication().invokeLater {
                if (process.isEngineStopped || process.session.project.isDisposed) return@invokeLater
                // If the full load yields null, the preview list is used instead; with
                // firstFrameIndex 15 and 15 visible frames, this ends the stack with an empty
                // final batch.
                val list = full ?: stackFrames
                addVisibleSlice(list, firstFrameIndex, container, lastBatch = true)
            }
        }
    }

    private fun addVisibleSlice(
        stackFrames: List<StackFrame>,
        firstFrameIndex: Int,
        container: XExecutionStack.XStackFrameContainer,
        lastBatch: Boolean
    ) {
        val visible = visibleEntries(stackFrames)
        // A start index at or past the end of the visible list closes the stack with an empty
        // final batch.
        if (firstFrameIndex >= visible.size) {
            container.addStackFrames(emptyList(), true)
            return
        }
        val xFrames = ArrayList<XStackFrame>(visible.size - firstFrameIndex)
        for (i in firstFrameIndex until visible.size) {
            val (lldbIndex, frame) = visible[i]
            xFrames.add(
                toXStackFrame(
                    lldbIndex,
                    frame,
                    positionOverride = (i == 0)
                )
            )
        }
        container.addStackFrames(xFrames, lastBatch)
    }
}
