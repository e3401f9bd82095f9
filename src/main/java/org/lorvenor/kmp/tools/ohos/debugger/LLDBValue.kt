/*
 * Turns one LLDB Variable into a tree node; a leaf's row comes entirely from the Variable's icon
 * category, value text and type name.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation

/**
 * 不可展开的变量节点（叶子）：显示值与类型。
 */
class LLDBValue(
    private val process: LLDBDebugProcess,
    private val variable: Variable
) : XNamedValue(variable.name) {

    override fun computePresentation(node: XValueNode, place: XValuePlace) {
        LldbXDebuggerReadSafety.runRead {
            // The final false marks the node as having no children, so the tree draws no expand
            // arrow.
            node.setPresentation(
                LLDBVariableIcons.forVariable(variable),
                XRegularValuePresentation(variable.value, variable.type),
                false
            )
        }
    }

    companion object {
        /** 有子节点且有原生句柄时为可懒加载展开的 [LLDBComplexValue]，否则为叶子。 */
        fun create(process: LLDBDebugProcess, variable: Variable): XNamedValue =
            if (variable.hasChildren && variable.valueHandle != 0L) LLDBComplexValue(process, variable)
            else LLDBValue(process, variable)
    }
}
