package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotifications
import com.intellij.util.Alarm
import com.intellij.openapi.components.Service
import org.lorvenor.kmp.tools.ohos.sync.OhosHarmonyConfigFilenames
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks in-memory changes to HarmonyOS configuration files.
 *
 * When a tracked file is edited (PSI change), this tracker records it as changed
 * and refreshes the editor notification banners.
 *
 * Uses debouncing to avoid spamming EditorNotifications updates during rapid file changes.
 * A suppression period can be set to ignore change events, e.g. during a sync.
 */
@Service(Service.Level.PROJECT)
class ConfigChangeTracker(private val project: Project) {

    companion object {
        private val LOG = Logger.getInstance(ConfigChangeTracker::class.java)

        fun getInstance(project: Project): ConfigChangeTracker =
            project.getService(ConfigChangeTracker::class.java)

        /**
         * Refresh requests arriving within 50 ms of each other collapse into one banner update.
         */
        private const val NOTIFICATION_DEBOUNCE_MS = 50L

        /**
         * Line-ending differences should not count as config edits.
         * Does not ignore JSON key order or content edits.
         */
        fun normalizeHarmonyConfigText(text: String): String =
            StringUtil.convertLineSeparators(text)
    }

    /**
     * Map of changed file path -> file name for all tracked in-memory-modified config files.
     * Key: file path, Value: file name for display
     */
    private val changedFiles = ConcurrentHashMap<String, String>()

    /** Last known logical content per file (normalized), for detecting real edits. */
    private val lastKnownNormalizedContent = ConcurrentHashMap<String, String>()

    /** Whether a sync is needed. */
    @Volatile
    @get:JvmName("isSyncNeeded")
    var syncNeeded = false
        private set

    /** Description of what changed, shown in the sync notification. */
    var syncNeededMessage: String = ""
        private set

    /** Timestamp until which file change notifications are suppressed (e.g. during sync). */
    @Volatile
    private var suppressedUntil = 0L

    /** Alarm used to debounce notification refresh requests. */
    private val notificationAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, project)

    /** Last file that triggered a notification refresh request within the debounce window. */
    @Volatile
    private var pendingNotificationFile: VirtualFile? = null

    /** Whether the pending refresh should update all editors (initial refresh or removal). */
    @Volatile
    private var pendingNotificationUpdateAll = false

    /**
     * Suppress file change notifications for the given duration.
     * Call this at the start of a sync so that file save events from
     * the sync process do not trigger false "config file(s) changed" banners.
     *
     * @param durationMs how long to suppress notifications (default 5 seconds)
     */
    fun suppress(durationMs: Long = 5000L) {
        // This is a wall-clock deadline, and each call replaces it, even with a shorter duration.
        // For example, a default call at t=1000 drops events until t=6000; at exactly 6000 they
        // pass.
        suppressedUntil = System.currentTimeMillis() + durationMs
        LOG.info("Suppressing config change notifications for ${durationMs}ms")
    }

    /**
     * Whether file change notifications are currently suppressed.
     */
    fun isSuppressed(): Boolean = System.currentTimeMillis() < suppressedUntil

    /**
     * Mark a file as changed (in-memory modified) and refresh its notification banner.
     * The change is only logged when the file is newly tracked.
     * Silently ignored during sync suppression period.
     */
    fun markChanged(filePath: String, fileName: String) {
        // Changes dropped here are not queued, so they stay lost after the window ends.
        if (isSuppressed()) {
            LOG.info("Config file change suppressed (sync in progress): $fileName ($filePath)")
            return
        }
        // put returns the previous name, so a repeat edit of the same path needs no separate
        // lookup.
        val previous = changedFiles.put(filePath, fileName)
        if (previous == null) {
            // Only log when the file is newly tracked (not a duplicate).
            LOG.info("Config file changed: $fileName ($filePath)")
        }
        // Resolve the VirtualFile from the path for the notification refresh.
        val vfsFile = LocalFileSystem.getInstance().findFileByPath(filePath)
        // If the path is not in the local file system, this is null and the refresh updates all
        // editors.
        refreshNotifications(vfsFile)
    }

    /**
     * PSI listeners fire on every document edit, including saves that echo disk content.
     * Returns true if this was a real logical change vs the last anchor, and updates the anchor.
     */
    fun considerHarmonyConfigTextChange(filePath: String, fileName: String, fullText: String): Boolean {
        if (isSuppressed()) {
            LOG.info("Harmony config change suppressed (sync in progress): $fileName ($filePath)")
            return false
        }
        // Only line separators are normalized, so CRLF and LF versions of the same text compare
        // equal.
        val norm = normalizeHarmonyConfigText(fullText)
        val prev = lastKnownNormalizedContent[filePath]
        // With no anchor yet, the first text seen for a path always counts as a change.
        if (prev != null && prev == norm) {
            LOG.info("Harmony config unchanged vs last notified (normalized), skip banner: $fileName ($filePath)")
            return false
        }
        markChanged(filePath, fileName)
        // The anchor moves only after marking, so switching back to an older text still counts as
        // a change.
        lastKnownNormalizedContent[filePath] = norm
        return true
    }

    /**
     * Updates normalized baselines from disk so that a save event with identical
     * on-disk text does not register as a change (e.g. after project open).
     */
    fun refreshDiskBaselines() {
        // This is cleared before the root lookup. With no project path, every anchor is gone and
        // the next edit of each file counts as a change.
        lastKnownNormalizedContent.clear()
        val rootPath = OhosProjectPath.getOhosProjectPath(project) ?: return
        val app = ApplicationManager.getApplication()
        val task = Runnable {
            if (project.isDisposed) return@Runnable
            val root = LocalFileSystem.getInstance().findFileByNioFile(rootPath) ?: return@Runnable
            walkRecordBaselines(root)
        }
        // Runs inline when the caller already holds read access, otherwise inside a read action.
        // Either way the walk finishes before returning.
        if (app.isReadAccessAllowed) {
            task.run()
        } else {
            app.runReadAction(task)
        }
    }

    private fun walkRecordBaselines(dir: VirtualFile) {
        // Checked at every directory level so a long walk stops once the project is disposed.
        if (project.isDisposed) return
        val children = dir.children ?: return
        for (child in children) {
            if (child.isDirectory) {
                walkRecordBaselines(child)
            } else if (OhosHarmonyConfigFilenames.isTracked(child.name)) {
                // A file that cannot be read is skipped and keeps no anchor, so its next edit
                // counts as a change.
                try {
                    val text = LoadTextUtil.loadText(child).toString()
                    lastKnownNormalizedContent[child.path] = normalizeHarmonyConfigText(text)
                } catch (e: Exception) {
                    LOG.debug("refreshDiskBaselines skip ${child.path}: ${e.message}")
                }
            }
        }
    }

    /**
     * Remove a file from the tracked changes (e.g. when its content is reverted to the original text).
     */
    fun removeChanged(filePath: String, revertedText: String) {
        // The anchor moves back to the reverted text, so making the same edit again counts as a change.
        lastKnownNormalizedContent[filePath] = normalizeHarmonyConfigText(revertedText)
        // The banner refresh only happens if the path was actually tracked.
        if (changedFiles.remove(filePath) != null) {
            refreshNotifications()
        }
    }

    /**
     * Clear all tracked changes and sync-needed flag.
     */
    fun clearAll() {
        // Baselines are rebuilt from disk afterwards, so editor text that still differs from disk
        // is reported again on its next edit.
        changedFiles.clear()
        syncNeeded = false
        syncNeededMessage = ""
        refreshDiskBaselines()
        refreshNotifications()
    }

    /**
     * Check whether a specific file has unsaved changes.
     */
    fun isChanged(filePath: String): Boolean = changedFiles.containsKey(filePath)

    /**
     * Check whether there are any tracked changes or a sync is needed.
     */
    fun hasChanges(): Boolean = changedFiles.isNotEmpty() || syncNeeded

    /**
     * Get a snapshot of all changed file names.
     */
    fun getChangedFileNames(): Collection<String> = changedFiles.values.toSet()

    /**
     * Mark that a sync is needed with a message describing what changed.
     * Silently ignored during sync suppression period.
     *
     * @param message user-facing description of what changed
     */
    fun setSyncNeeded(
        message: String = "HarmonyOS project configuration has changed. Sync is required.",
        notificationFile: VirtualFile? = null
    ) {
        // Suppress sync-needed notifications during a sync operation.
        if (isSuppressed()) return
        // The flag and message are set before the refresh is scheduled, so the delayed banner
        // update reads them.
        syncNeeded = true
        syncNeededMessage = message
        LOG.info("Sync needed: $message")
        refreshNotifications(notificationFile)
    }

    /**
     * Dismiss the sync-needed notification without changing the file-level tracking.
     */
    fun dismissSyncNeeded() {
        syncNeeded = false
        syncNeededMessage = ""
        refreshNotifications()
    }

    /**
     * Schedule a debounced refresh of editor notification banners.
     *
     * Multiple calls within [NOTIFICATION_DEBOUNCE_MS] are coalesced into a single
     * [EditorNotifications.updateNotifications] call for the most recently requested file,
     * avoiding spam when multiple files change in rapid succession.
     *
     * When [scopeFile] is null (e.g. on [clearAll]) all open editors are updated instead.
     */
    private fun refreshNotifications(scopeFile: VirtualFile? = null) {
        if (project.isDisposed) return
        // Track the target file for this update request.
        if (scopeFile != null) {
            // A later file request overwrites an earlier one, so only the latest file is refreshed
            // unless update-all is pending.
            pendingNotificationFile = scopeFile
        } else {
            pendingNotificationUpdateAll = true
        }
        // Cancelling and re-adding restarts the 50 ms delay, so a steady stream of requests keeps
        // postponing the update.
        notificationAlarm.cancelAllRequests()
        notificationAlarm.addRequest({
            if (project.isDisposed) return@addRequest
            val notifications = EditorNotifications.getInstance(project)
            val file = pendingNotificationFile
            // Update-all takes precedence over a single file and clears both pending values.
            if (pendingNotificationUpdateAll) {
                pendingNotificationUpdateAll = false
                pendingNotificationFile = null
                notifications.updateAllNotifications()
            } else if (file != null && file.isValid) {
                pendingNotificationFile = null
                notifications.updateNotifications(file)
            }
        }, NOTIFICATION_DEBOUNCE_MS)
    }
}
