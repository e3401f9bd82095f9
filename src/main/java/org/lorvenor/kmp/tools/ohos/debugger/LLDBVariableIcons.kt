/*
 * Picks a tree icon from a Variable's category; null and unknown values show the object icon only
 * when they have children, and no icon otherwise.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.icons.AllIcons
import javax.swing.Icon

/**
 * 变量树中按变量类别选择的图标。
 */
object LLDBVariableIcons {

    fun forVariable(variable: Variable): Icon? = when (variable.variableType) {
        VariableType.PRIMITIVE, VariableType.STRING -> AllIcons.Debugger.Db_primitive
        VariableType.ARRAY, VariableType.LIST -> AllIcons.Debugger.Db_array
        VariableType.MAP, VariableType.CUSTOM_OBJECT -> AllIcons.Debugger.Value
        VariableType.NULL, VariableType.UNKNOWN -> if (variable.hasChildren) AllIcons.Debugger.Value else null
    }
}
