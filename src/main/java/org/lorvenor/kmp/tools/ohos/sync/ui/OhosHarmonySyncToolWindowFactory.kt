/*
 * Creates the HarmonyOSSync tool window. init sets its icon and persistent stripe before any
 * content exists. createToolWindowContent then installs the project's sync console and reapplies
 * the stripe settings.
 */
package org.lorvenor.kmp.tools.ohos.sync.ui

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowEx

class OhosHarmonySyncToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun init(toolWindow: ToolWindow) {
        super.init(toolWindow)
        (toolWindow as? ToolWindowEx)?.setIcon(OhosHarmonySyncIcons.UNKNOWN)
        OhosHarmonySyncToolWindowAppearance.applyPersistentStripe(toolWindow)
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        project.getService(OhosSyncConsole::class.java).installIntoToolWindow(toolWindow)
        OhosHarmonySyncToolWindowAppearance.applyPersistentStripe(toolWindow)
    }
}
