/*
 * A toolbar action with the refresh icon; a click in an open project starts a HarmonyOS sync
 * through OhosSyncNotification.performSync, and being DumbAware it stays available while indexing
 * runs.
 */
package org.lorvenor.kmp.tools.ohos.sync.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncNotification

/**
 * The Sync button of the HarmonyOS sync console.
 */
class SyncAction : AnAction("Sync", "Sync the HarmonyOS project", AllIcons.Actions.Refresh), DumbAware {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        OhosSyncNotification.performSync(project)
    }
}
