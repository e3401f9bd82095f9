/*
 * Routes HarmonyOS sync status to the user and runs the sync itself. The two "sync needed" methods
 * create no balloon; they pass a message and an optional file to
 * ConfigChangeTracker.setSyncNeeded. performSync first checks that an OHOS path exists and no sync
 * is running. It then runs OhosProjectSyncService.sync in a cancellable background task, shows
 * progress step names, and posts a success or error balloon on the EDT. The three balloon helpers
 * share one notification group id.
 */
package org.lorvenor.kmp.tools.ohos.sync.ui

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectSyncService
import org.lorvenor.kmp.tools.ohos.sync.editor.ConfigChangeTracker

/**
 * Utility for showing sync-related notifications to users.
 */
object OhosSyncNotification {
    private val LOG = Logger.getInstance(OhosSyncNotification::class.java)

    /**
     * Looked up by NotificationGroupManager on every notification, so it must match a registered
     * group id.
     */
    private const val NOTIFICATION_GROUP_ID = "HarmonyOS Sync"

    /**
     * Shows a notification that sync is required.
     */
    fun showSyncNeededNotification(project: Project, notificationFile: VirtualFile? = null) {
        // Returns early so a disposed project's service is never requested.
        if (project.isDisposed) return
        ConfigChangeTracker.getInstance(project).setSyncNeeded(
            "HarmonyOS project configuration has changed. Sync is required.",
            notificationFile
        )
    }

    /**
     * Shows a notification that local.deveco.path has changed and a sync is needed.
     */
    fun showDevEcoPathChangedNotification(project: Project, notificationFile: VirtualFile) {
        // Unlike showSyncNeededNotification, a file is required here, and the message tells the
        // user to run Gradle Sync and/or HarmonyOS sync.
        if (project.isDisposed) return
        ConfigChangeTracker.getInstance(project).setSyncNeeded(
            "local.deveco.path has changed. " +
                "HDC/toolchain use the new path immediately. " +
                "Run Gradle Sync Now and/or HarmonyOS sync to refresh the external OHOS model.",
            notificationFile
        )
    }

    /**
     * Performs the OHOS sync in the background and shows a result notification.
     */
    fun performSync(project: Project) {
        val ohosProjectPath = OhosProjectPath.getOhosProjectPath(project)
        // Without a path no task starts. The error text comes from describeOhosPathUnavailable, so
        // the user sees why the path is missing.
        if (ohosProjectPath == null) {
            showErrorNotification(
                project,
                "Sync Failed",
                OhosProjectPath.describeOhosPathUnavailable(project)
            )
            return
        }

        val syncService = OhosProjectSyncService.getInstance(project)

        // Returns early with an info balloon when a sync is already running, so a second
        // background task is not queued.
        if (syncService.isSyncing) {
            showInfoNotification(
                project,
                "Sync Already Running",
                "HarmonyOS sync is already in progress"
            )
            return
        }

        // Run sync with progress indicator
        ProgressManager.getInstance().run(object : Task.Backgroundable(
            project,
            "Syncing HarmonyOS Project",
            true
        ) {
            // Runs on a background thread; sync blocks here until it returns a result.
            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = true
                indicator.fraction = 0.0

                // Step names may arrive on the sync thread, so each indicator text update is
                // posted to the EDT.
                val result = syncService.sync(ohosProjectPath) { stepName ->
                    ApplicationManager.getApplication().invokeLater {
                        indicator.text = stepName
                    }
                }

                // Show result on EDT
                ApplicationManager.getApplication().invokeLater {
                    // A successful sync shows result.message.
                    if (result.success) {
                        showSuccessNotification(
                            project,
                            "Sync Successful",
                            result.message
                        )
                    } else {
                        // On failure, the title names the failed step, or "Unknown" when none is
                        // given. The body joins message and details with a newline, for example
                        // "Build failed\nexit 1".
                        val failedStep = result.failedStep ?: "Unknown"
                        val errorMessage = "${result.message}\n${result.details}"
                        showErrorNotification(
                            project,
                            "Sync Failed: $failedStep",
                            errorMessage
                        )
                    }
                }
            }
        })
    }

    /**
     * Shows a success notification.
     */
    fun showSuccessNotification(project: Project, title: String, message: String) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup(NOTIFICATION_GROUP_ID)
            .createNotification(title, message, NotificationType.INFORMATION)
            .notify(project)
    }

    /**
     * Shows an error notification.
     */
    fun showErrorNotification(project: Project, title: String, message: String) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup(NOTIFICATION_GROUP_ID)
            .createNotification(title, message, NotificationType.ERROR)
            .notify(project)
    }

    /**
     * Shows an info notification.
     */
    fun showInfoNotification(project: Project, title: String, message: String) {
        // Uses the same INFORMATION type as showSuccessNotification, so the two balloons look the
        // same and differ only in the caller's title and text.
        NotificationGroupManager.getInstance()
            .getNotificationGroup(NOTIFICATION_GROUP_ID)
            .createNotification(title, message, NotificationType.INFORMATION)
            .notify(project)
    }
}
