/*
 * At project startup, finds the tool window registered as "Log". If it is available, adds the log
 * tab on the event dispatch thread, where Swing components must be built.
 */
package org.lorvenor.kmp.tools.ohos.log.toolWindow

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.ToolWindowManager
import org.lorvenor.kmp.tools.ohos.log.util.TabUtil

class LogToolWindowListener : ProjectActivity {

    override suspend fun execute(project: Project) {
        val window = ToolWindowManager.getInstance(project)
            .getToolWindow("Log")
        if (window != null && window.isAvailable) {
            runInEdt {
                TabUtil.addLogTab(project, window)
            }
        }
    }
}
