/*
 * Action that makes sure the HarmonyOSSync tool window holds the HarmonyOS console content and
 * then shows it. update hides the action while that content is selected and the window is visible.
 * Otherwise the action is shown and enabled, and with no project it is disabled and hidden.
 */
package org.lorvenor.kmp.tools.ohos.sync.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.wm.ToolWindowManager
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosHarmonySyncIcons
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncConsole

/**
 * 打开 `HarmonyOSSync` 工具窗；当该工具窗可见且已选中 HarmonyOS 内容时隐藏本动作。
 */
class OhosShowHarmonySyncTabAction : AnAction(), DumbAware {
    init {
        templatePresentation.text = "Show HarmonyOS Sync"
        templatePresentation.description = "Open the HarmonyOS Sync tool window (separate from Build)"
        templatePresentation.icon = OhosHarmonySyncIcons.UNKNOWN
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val console = project.getService(OhosSyncConsole::class.java)
        // Content is ensured before show so that the window has the HarmonyOS tab to display.
        console.ensureHarmonySyncToolWindowContent()
        console.show()
    }

    override fun update(e: AnActionEvent) {
        val project = e.project
        if (project == null) {
            e.presentation.setEnabledAndVisible(false)
            return
        }
        val console = project.getService(OhosSyncConsole::class.java)
        val harmonyContent = console.getHarmonyContentOrNull()
        val tw = ToolWindowManager.getInstance(project).getToolWindow("HarmonyOSSync")
        val selected = tw?.contentManager?.selectedContent
        // Uses an identity check against the console's own content object. A missing tool window
        // makes tw?.isVisible null, which counts as not active.
        val harmonyIsActive = harmonyContent != null &&
            harmonyContent === selected &&
            tw?.isVisible == true
        // HarmonyOS 内容在工具窗中处于活动时隐藏动作；否则始终可用。
        e.presentation.isVisible = !harmonyIsActive
        e.presentation.isEnabled = true
    }
}
