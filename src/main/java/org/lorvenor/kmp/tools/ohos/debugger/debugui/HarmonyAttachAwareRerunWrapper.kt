/*
 * Decorates another action: copyFrom takes over its text, icon and shortcuts, and the update
 * thread, update and actionPerformed all defer to it, with a Harmony attach check able to hide it.
 */
package org.lorvenor.kmp.tools.ohos.debugger.debugui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * 包装平台的「Rerun」动作：其余情况转交原动作，Harmony Attach 会话的调试工具栏上隐藏它。
 */
class HarmonyAttachAwareRerunWrapper(private val original: AnAction) : AnAction() {

    init {
        copyFrom(original)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = original.actionUpdateThread

    override fun update(e: AnActionEvent) {
        // The original update runs first so the hide below overrides whatever it enabled.
        original.update(e)
        if (HarmonyAttachDebugUi.shouldHideRerunInToolbar(e)) {
            e.presentation.isEnabledAndVisible = false
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Reached only where update left the action visible.
        original.actionPerformed(e)
    }
}
