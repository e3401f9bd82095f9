/*
 * Action that resolves the project's OHOS path and runs OhosProjectSyncService.sync in a
 * cancellable background task, then reports the outcome in a notification. A missing path ends it
 * early with an error notification, and a sync already in progress ends it with an info
 * notification. Step text from the sync callback and the final notification are both posted to the
 * UI thread with invokeLater.
 */
package org.lorvenor.kmp.tools.ohos.sync.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectSyncService
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncNotification

/**
 * 同步 HarmonyOS 项目
 * 调用 OhosProjectSyncService 完成实际同步工作
 */
class SyncHarmonyOSProjectAction : AnAction("Sync OHOS Project") {
    companion object {
        private val LOG = Logger.getInstance(SyncHarmonyOSProjectAction::class.java)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val ohosProjectPath = OhosProjectPath.getOhosProjectPath(project) ?: run {
            OhosSyncNotification.showErrorNotification(
                project,
                "Sync Failed",
                OhosProjectPath.describeOhosPathUnavailable(project)
            )
            return
        }

        val syncService = OhosProjectSyncService.getInstance(project)

        // 防止重复同步
        if (syncService.isSyncing) {
            OhosSyncNotification.showInfoNotification(
                project,
                "Sync Already Running",
                "HarmonyOS sync is already in progress"
            )
            return
        }

        // The third argument, true, lets the user cancel the task.
        ProgressManager.getInstance().run(object : Task.Backgroundable(
            project,
            "Syncing HarmonyOS Project",
            true
        ) {
            override fun run(indicator: ProgressIndicator) {
                // Indeterminate bar; sync reports step text only, not a fraction.
                indicator.isIndeterminate = true
                indicator.fraction = 0.0

                // sync returns its result on this background thread. Each step text it reports is
                // handed to the UI thread before indicator.text is set.
                val result = syncService.sync(ohosProjectPath) { stepText ->
                    ApplicationManager.getApplication().invokeLater {
                        indicator.text = stepText
                    }
                }

                // 通知结果
                ApplicationManager.getApplication().invokeLater {
                    if (result.success) {
                        OhosSyncNotification.showSuccessNotification(
                            project,
                            "Sync Successful",
                            result.message
                        )
                    } else {
                        OhosSyncNotification.showErrorNotification(
                            project,
                            "Sync Failed: ${result.failedStep ?: "Unknown"}",
                            result.message + "\n" + result.details
                        )
                    }
                }
            }
        })
    }

    /**
     * Declares background-thread updates. No update override exists here, so the presentation
     * keeps the constructor's text.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
