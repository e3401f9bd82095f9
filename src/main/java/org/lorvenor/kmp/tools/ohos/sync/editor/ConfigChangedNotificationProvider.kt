package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncNotification
import java.util.function.Function
import javax.swing.JComponent

/**
 * EditorNotificationProvider that displays a banner notification at the top of
 * HarmonyOS configuration files that have in-memory changes or a sync is needed.
 *
 * The notification provides a "Sync Now" action to trigger a sync,
 * a "Dismiss" action to clear the current change set, and text
 * describing the changes.
 *
 * When [ConfigChangeTracker.syncNeeded] is true, the banner is also shown on
 * local.properties.
 */
class ConfigChangedNotificationProvider : EditorNotificationProvider, DumbAware {

    companion object {
        /** Tracked HarmonyOS configuration file names. */
        private val WATCHED_FILE_NAMES = setOf(
            "build-profile.json5",
            "module.json5",
            "config.json",
            "oh-package.json5",
            "package.json",
            "app.json5",
            "main_pages.json",
            "hvigor-config.json5",
            "hvigorfile.ts",
            "arkui-x-config.json5",
            "syscap.json",
            "CMakeLists.txt",
            "form_config.json",
            "parameterFile.json"
        )
    }

    /**
     * Returns a no-panel function for files without a banner. Otherwise the banner text is read
     * from the tracker each time a panel is built.
     */
    override fun collectNotificationData(
        project: Project,
        file: VirtualFile
    ): Function<in FileEditor, out JComponent?> {
        val tracker = ConfigChangeTracker.getInstance(project)

        if (!shouldShowBanner(file, tracker)) {
            return Function { null }
        }

        return Function { _ ->
            val panel = EditorNotificationPanel(EditorNotificationPanel.Status.Info)
            // The sync-needed message takes priority over the list of changed file names.
            val text = if (tracker.syncNeeded) {
                tracker.syncNeededMessage
            } else {
                val changedNames = tracker.getChangedFileNames().joinToString(", ")
                "HarmonyOS configuration changed ($changedNames). Sync is required."
            }
            panel.setText(text)
            panel.createActionLabel("Sync Now") {
                // Clear tracked changes before starting sync so the notification
                // banner hides immediately.
                tracker.clearAll()
                OhosSyncNotification.performSync(project)
            }
            // Dismiss calls clearAll, which also clears every other tracked file and rebuilds the
            // disk baselines, not just this file's mark.
            if (!tracker.syncNeeded) {
                // Only allow dismiss for file-level changes.
                panel.createActionLabel("Dismiss") {
                    tracker.clearAll()
                }
            }
            panel
        }
    }

    /**
     * Determine whether the notification banner should be shown for the given file.
     *
     * Logic:
     * - If [ConfigChangeTracker.syncNeeded] is true: show on local.properties.
     * - Otherwise: show only on files that are currently tracked as changed.
     */
    private fun shouldShowBanner(file: VirtualFile, tracker: ConfigChangeTracker): Boolean {
        // hasChanges is true when any file is tracked or sync is needed. The checks below can
        // still hide the banner for this file.
        if (!tracker.hasChanges()) return false

        // When sync is needed, show on local.properties
        if (tracker.syncNeeded && file.name == "local.properties") return true

        // Otherwise show only on the changed files
        return tracker.isChanged(file.path)
    }
}
