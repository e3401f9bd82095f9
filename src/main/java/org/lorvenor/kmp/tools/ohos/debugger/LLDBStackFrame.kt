package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import java.io.File

/**
 * Frames 视图中的一帧 LLDB 栈帧。
 *
 * @param lldbFrameIndex 该帧在 LLDB 栈中的下标（JNI 调用使用它，过滤库帧后可能与可见下标不同）
 * @param sourcePositionOverride 替代路径映射结果的 IDE 位置（可见栈顶帧命中断点时）
 * @param isTopVisibleFrame 是否为可见栈顶帧
 */
class LLDBStackFrame(
    private val process: LLDBDebugProcess,
    private val frame: StackFrame,
    private val threadId: Int,
    private val lldbFrameIndex: Int,
    private val sourcePositionOverride: XSourcePosition?,
    private val isTopVisibleFrame: Boolean
) : XStackFrame() {

    // Resolved once: the override wins, otherwise the LLDB path and 1-based line go through the
    // process's position mapper; frames without line information have no position.
    private val position: XSourcePosition? by lazy {
        sourcePositionOverride
            ?: if (frame.file.isBlank() || frame.line <= 0) null
            else process.positionMapper.parseSourcePosition(frame.file, frame.line)
    }

    override fun getSourcePosition(): XSourcePosition? = position

    override fun getEvaluator(): XDebuggerEvaluator = LLDBEvaluator(process, threadId, lldbFrameIndex)

    override fun getEqualityObject(): Any = Triple(threadId, lldbFrameIndex, frame.name)

    override fun customizePresentation(component: ColoredTextContainer) {
        // Frames without a source position are greyed, as library frames are in the IDE.
        val attributes = if (position != null) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.GRAY_ATTRIBUTES
        component.append(frame.name, attributes)
        if (frame.file.isNotBlank()) {
            component.append("  ${File(frame.file).name}:${frame.line}", SimpleTextAttributes.GRAY_ATTRIBUTES)
        }
        if (isTopVisibleFrame && lldbFrameIndex > 0) {
            component.append("  (#$lldbFrameIndex)", SimpleTextAttributes.GRAY_ATTRIBUTES)
        }
    }

    override fun computeChildren(node: XCompositeNode) {
        val wrapper = process.serviceWrapper
        // Locals come in pages from JNI; the epoch taken now makes pages of an older stop drop out.
        LLDBVariableTreePaging.loadFrameLocalsWithPagedJniFetch(
            node,
            process,
            wrapper,
            lldbFrameIndex,
            frame.file,
            frame.line,
            process.session.project.basePath,
            wrapper.variableTreeEpoch,
            System.currentTimeMillis(),
            maxInlineHints = 0
        ) { }
    }
}
