/*
 * Action that empties the project's OhosSyncConsole service. It is DumbAware, so it stays usable
 * while indexing runs.
 */
package org.lorvenor.kmp.tools.ohos.sync.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.IconLoader
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncConsole
import javax.swing.Icon

/**
 * Action to clear all console output
 */
class ClearConsoleAction : AnAction(
    "Clear All",
    "Clear all console output",
    ClearConsoleAction.icon()
), DumbAware {

    companion object {
        /**
         * Resolved as a resource relative to this class.
         */
        private fun icon(): Icon =
            IconLoader.getIcon("/icons/delete.svg", ClearConsoleAction::class.java)
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Does nothing without a project, because the console is a per-project service.
        val project = e.project ?: return
        val console = project.getService(OhosSyncConsole::class.java)
        console.clear()
    }
}
