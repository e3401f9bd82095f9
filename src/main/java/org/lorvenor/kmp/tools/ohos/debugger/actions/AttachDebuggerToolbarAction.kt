/*
 * Toolbar entry for the shared attach flow: it inherits the dialog-then-attach behavior and draws
 * itself as a standard action button.
 */
package org.lorvenor.kmp.tools.ohos.debugger.actions

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import javax.swing.JComponent

/**
 * 工具栏按钮入口：Harmony Attach Debugger
 */
class AttachDebuggerToolbarAction : AttachDebuggerActionBase(), CustomComponentAction {

    /**
     * The button uses the toolbar's default minimum size.
     */
    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
        return ActionButton(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
    }
}
