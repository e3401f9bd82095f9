/*
 * Watches saves of the project-root local.properties and keeps the DevEco Studio path and the
 * HarmonyOS project path in step with what was saved. On each save, beforeDocumentSaving reads the
 * in-memory text. It reverts a key that appears more than once, or else hands the parsed paths to
 * post-save work scheduled through LocalPropertiesSaveCoordinator. That work validates the paths,
 * applies DevEco changes to DevEcoPathService and DeviceService, shows or hides the OHOS project
 * view, and posts notifications. Four volatile caches hold the last accepted values and file text;
 * initialize should fill them from disk first, since until then they are empty or null and the
 * first save compares against those.
 */
package org.lorvenor.kmp.tools.ohos.sync.listeners

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import org.lorvenor.kmp.tools.ohos.device.DeviceService
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectValidator
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosProjectViewStep
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncNotification
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

/**
 * File name matched by fileFor and looked up in the project base directory by readDiskText.
 */
const val LOCAL_PROPERTIES_FILE_NAME = "local.properties"

/**
 * Listener for local.properties file changes
 * 
 * Only listens for Save events (beforeDocumentSaving), ignoring all real-time editing.
 */
class LocalPropertiesSaveListener(private val project: Project) : FileDocumentManagerListener {

    companion object {
        private val LOG = Logger.getInstance(LocalPropertiesSaveListener::class.java)
    }

    /** Normalized cache of last committed paths. */
    @Volatile
    private var cachedDevEcoNorm: String = ""
    /**
     * Trimmed explicit local.ohos.path value last accepted; empty string when the key is absent.
     */
    @Volatile
    private var cachedOhosExplicitNorm: String = ""
    /**
     * String form of the resolved OHOS project path last acted on; null when no path resolves,
     * which means the view was hidden.
     */
    @Volatile
    private var cachedEffectiveOhosPath: String? = null

    /** Last document content known to match disk after init or a successful save. */
    @Volatile
    private var lastSavedDocumentSnapshot: String? = null

    /**
     * Initialize cache with current disk values on a pooled thread.
     */
    fun initialize() {
        // Runs off the EDT because loadDiskProperties and readDiskText read file contents and must
        // not be called on the EDT.
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                // With no readable file the caches keep their empty or null values.
                val props = loadDiskProperties() ?: return@executeOnPooledThread

                // Absent keys become "", the same form that beforeDocumentSaving produces for a
                // missing path, so the comparisons treat both as equal.
                cachedDevEcoNorm = props.getProperty("local.deveco.path")?.trim().orEmpty()
                cachedOhosExplicitNorm = props.getProperty("local.ohos.path")?.trim().orEmpty()
                cachedEffectiveOhosPath = OhosProjectPath.getOhosProjectPath(project)?.toString()
                // Disk text becomes the baseline that duplicate and validation reverts restore
                // from.
                lastSavedDocumentSnapshot = readDiskText()
            } catch (e: Throwable) {
                LOG.warn("Failed to initialize local.properties save listener cache: ${e.message}")
            }
        }
    }

    /**
     * Fires before the write; the checks here are synchronous, and the heavier work is deferred to
     * processAfterSave.
     */
    override fun beforeDocumentSaving(document: Document) {
        // Any other document, or a local.properties outside the project base directory, is
        // ignored.
        val file = fileFor(document) ?: return

        // Use in-memory document text, not disk (write may still be in progress).
        val newContent = document.text
        
        // 1. Check for duplicate local.ohos.path
        if (hasDuplicateProperty(newContent, "local.ohos.path")) {
            // Only this key is rebuilt from the last good snapshot; other edits in the document
            // are kept. Returning skips the scheduling below, so no cache changes.
            restorePropertyOnEdt(
                document, file, "local.ohos.path", lastSavedDocumentSnapshot,
                "Found multiple local.ohos.path entries. The change has been reverted."
            )
            return
        }

        // 2. Check for duplicate local.deveco.path
        if (hasDuplicateProperty(newContent, "local.deveco.path")) {
            // Reached only when local.ohos.path had no duplicates, so one save reverts at most one
            // key.
            restorePropertyOnEdt(
                document, file, "local.deveco.path", lastSavedDocumentSnapshot,
                "Found multiple local.deveco.path entries. The change has been reverted."
            )
            return
        }

        val savedPaths = readSavedPathProperties(newContent)
        val newDevEcoPath = savedPaths.devEcoPath
        val newOhosExplicitPath = savedPaths.ohosPath

        // A missing value becomes "" so it can be compared with the caches, which store "" for
        // absence.
        val newDevEcoNorm = newDevEcoPath.orEmpty()
        val newOhosExplicitNorm = newOhosExplicitPath.orEmpty()

        // Sync writes only the flag; normalized cache updates after commit (see processAfterSave).

        // 3. Mark the DevEco path change as handled by this listener before the post-save work runs.
        if (newDevEcoNorm != cachedDevEcoNorm) {
            LocalPropertiesSaveCoordinator.getInstance(project).markDevEcoPathHandledBySaveListener()
        }

        // Everything the post-save step needs is captured now; the caches are not touched until
        // processAfterSave commits them.
        LocalPropertiesSaveCoordinator.getInstance(project).schedulePostSave {
            if (project.isDisposed) return@schedulePostSave
            processAfterSave(
                document, file, newContent,
                newDevEcoPath, newDevEcoNorm,
                newOhosExplicitPath, newOhosExplicitNorm
            )
        }
    }

    private fun processAfterSave(
        document: Document,
        file: VirtualFile,
        newContent: String,
        newDevEcoPath: String?,
        newDevEcoNorm: String,
        newExplicitPath: String?,
        newOhosExplicitNorm: String
    ) {
        // On failure this returns before any commit, so lastSavedDocumentSnapshot and
        // cachedEffectiveOhosPath keep their last good values.
        validateSavedPaths(newDevEcoPath, newExplicitPath)?.let { validationError ->
            handleValidationFailure(document, file, validationError, newDevEcoPath)
            return
        }

        // 4. Commit DevEco cache and apply the new path, then notify.
        if (newDevEcoNorm != cachedDevEcoNorm) {
            // The cache is updated before the services run, and the previous value is passed to
            // DeviceService.
            val oldDevEco = cachedDevEcoNorm
            cachedDevEcoNorm = newDevEcoNorm
            DevEcoPathService.getInstance(project).applyDevEcoPathFromEditorDocument(newDevEcoPath)
            DeviceService.getInstance(project).afterDevEcoPathRefresh(oldDevEco)

            LocalPropertiesSaveCoordinator.getInstance(project).runDeferredOnEdt {
                OhosSyncNotification.showDevEcoPathChangedNotification(project, file)
            }
        }

        // 5. Handle local.ohos.path changes via effective paths only
        val ohosPathChanged = newOhosExplicitNorm != cachedOhosExplicitNorm
        // Runs even when the explicit value is unchanged, because the effective path can differ
        // from the explicit one through the default path.
        applyOhosPathSideEffects(newExplicitPath)

        // 6. Ask for a sync only when the explicit path changed
        if (ohosPathChanged) {
            LocalPropertiesSaveCoordinator.getInstance(project).apply {
                // Suppresses one pending sync notification before the sync-needed notice is
                // queued.
                markSkipNextSyncNotification(1)
                runDeferredOnEdt {
                    OhosSyncNotification.showSyncNeededNotification(project, file)
                }
            }
        }

        // Committed only after validation passed, so the next save diffs against accepted values.
        cachedOhosExplicitNorm = newOhosExplicitNorm
        lastSavedDocumentSnapshot = newContent
    }

    /**
     * Returns the first failing key only; a bad DevEco path returns before the OHOS path is
     * checked. A blank DevEco path is not validated.
     */
    private fun validateSavedPaths(newDevEcoPath: String?, newExplicitPath: String?): SavedPathValidationError? {
        if (!newDevEcoPath.isNullOrBlank() && !OhosProjectPath.isValidDevEcoPath(newDevEcoPath, project)) {
            return SavedPathValidationError(
                propertyKey = "local.deveco.path",
                revertProperty = true,
                notificationTitle = "Invalid local.properties",
                message = "local.deveco.path is not a valid DevEco Studio installation path:\n" + newDevEcoPath +
                    "\n\nThe path must exist and point to the DevEco Studio installation" +
                    " (e.g. /Applications/DevEco-Studio.app/Contents). The change has been reverted."
            )
        }

        // No explicit path and no default path means there is no OHOS project to validate.
        val effectiveNewPath = effectiveOhosPath(newExplicitPath) ?: return null
        val resolved = resolveOhosPath(newExplicitPath)
        val validation = resolved?.let { OhosProjectValidator.validateProject(it) }
        if (resolved != null && validation != null && validation.isValid) {
            return null
        }

        // Missing-file details from the validator are used when present; otherwise the message
        // shows the effective path, for example when resolution returned null.
        val detail = when {
            validation?.missingFiles?.isNotEmpty() == true ->
                "Missing files:\n${validation.getMissingFilesMessage()}"
            else -> "Path: $effectiveNewPath"
        }

        // A revert is requested only if the file holds an explicit value; a failing default path
        // has nothing to restore, so only a notification is shown.
        return SavedPathValidationError(
            propertyKey = "local.ohos.path",
            revertProperty = !newExplicitPath.isNullOrBlank(),
            notificationTitle = "Invalid HarmonyOS Path",
            message = "local.ohos.path is invalid and has been reverted.\n" + detail
        )
    }

    private fun handleValidationFailure(
        document: Document,
        file: VirtualFile,
        error: SavedPathValidationError,
        attemptedDevEcoPath: String?
    ) {
        // The failing key's cache is reset to the snapshot value so that the next save compares
        // against what the revert restores.
        if (error.propertyKey == "local.deveco.path") {
            // Reads the snapshot with the same OS-dependent parser used for saved content.
            val revertedDevEco = lastSavedPropertyFromSnapshot(lastSavedDocumentSnapshot, "local.deveco.path")
            cachedDevEcoNorm = revertedDevEco
            DevEcoPathService.getInstance(project)
                .applyDevEcoPathFromEditorDocument(revertedDevEco.takeIf { it.isNotEmpty() })
            // The rejected path, trimmed, is passed as the previous value, the same role oldDevEco
            // has in processAfterSave.
            DeviceService.getInstance(project).afterDevEcoPathRefresh(attemptedDevEcoPath?.trim().orEmpty())
        } else if (error.propertyKey == "local.ohos.path") {
            cachedOhosExplicitNorm = lastSavedPropertyFromSnapshot(lastSavedDocumentSnapshot, "local.ohos.path")
        }

        // One sync notification is suppressed on every failure, whether the key is reverted or
        // only reported.
        LocalPropertiesSaveCoordinator.getInstance(project).markSkipNextSyncNotification(1)

        if (error.revertProperty) {
            restorePropertyOnEdt(
                document = document,
                file = file,
                propertyKey = error.propertyKey,
                snapshot = lastSavedDocumentSnapshot,
                errorMessage = error.message,
                notificationTitle = error.notificationTitle
            )
        } else {
            LocalPropertiesSaveCoordinator.getInstance(project).runImmediateOnEdt {
                OhosSyncNotification.showErrorNotification(
                    project,
                    error.notificationTitle,
                    error.message
                )
            }
        }
    }

    /** Live effective path for diff and side-effect checks (never null when project has default). */
    private fun effectiveOhosPath(explicitPath: String?): String? {
        // Used only for the validation message; unlike resolveOhosPath it returns the raw explicit
        // text without resolving it.
        return if (explicitPath.isNullOrBlank()) {
            OhosProjectPath.getDefaultOhosPath(project)?.toString()
        } else {
            explicitPath
        }
    }

    /**
     * Null when there is no explicit path and the project has no default, or when the explicit
     * path does not resolve.
     */
    private fun resolveOhosPath(explicitPath: String?): Path? {
        return if (explicitPath.isNullOrBlank()) {
            OhosProjectPath.getDefaultOhosPath(project)
        } else {
            OhosProjectPath.resolveExplicitOhosPath(explicitPath, project)
        }
    }

    private fun applyOhosPathSideEffects(newExplicitPath: String?) {
        val effectiveNewPath = resolveOhosPath(newExplicitPath)?.toString()
        val oldPath = cachedEffectiveOhosPath
        // Equal strings, or both null, mean the view already matches and nothing is queued.
        if (effectiveNewPath == oldPath) {
            return // No change in effective path
        }

        LOG.info("Detected local.ohos.path change. Old: '$oldPath', New(effective): '$effectiveNewPath'")
        // The cache is updated immediately, while the view change itself runs later on the EDT.
        cachedEffectiveOhosPath = effectiveNewPath

        if (effectiveNewPath == null) {
            // 1b. Path removed -> hide view.
            LocalPropertiesSaveCoordinator.getInstance(project).runDeferredOnEdt {
                hideOhosView(oldPath)
            }
        } else {
            // 1a. Path added or changed -> show view for effective project
            LocalPropertiesSaveCoordinator.getInstance(project).runDeferredOnEdt {
                // Without a project base path the view cannot be located, so the update is
                // dropped.
                val basePath = project.basePath ?: return@runDeferredOnEdt
                val kmpPath = Paths.get(basePath)
                OhosProjectViewStep.showView(project, kmpPath, Paths.get(effectiveNewPath))
            }
        }
    }

    private fun hideOhosView(oldPath: String?) {
        try {
            val basePath = project.basePath ?: return
            val kmpPath = Paths.get(basePath)
            
            // Hide the OHOS project view
            OhosProjectViewStep.hideView(project, kmpPath)
            
            // Also remove content entries pointing at the old path
            if (oldPath != null) {
                // Content roots can only be changed inside a write action.
                ApplicationManager.getApplication().runWriteAction {
                    try {
                        val moduleManager = ModuleManager.getInstance(project)
                        
                        for (module in moduleManager.modules) {
                            val rootManager = ModuleRootManager.getInstance(module)
                            // A modifiable model must be either committed or disposed; each module
                            // takes exactly one of those two branches below.
                            val model = rootManager.modifiableModel
                            
                            val targetUrl = VfsUtil.pathToUrl(oldPath)
                            // Only roots whose URL exactly matches the old path's URL are removed;
                            // nested or differently spelled URLs stay.
                            val entriesToRemove = model.contentEntries.filter { it.url == targetUrl }
                            
                            if (entriesToRemove.isNotEmpty()) {
                                entriesToRemove.forEach { model.removeContentEntry(it) }
                                model.commit()
                            } else {
                                model.dispose()
                            }
                        }
                    } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            LOG.warn("Failed to cleanup OHOS model after path removal", e)
        }
    }

    private fun fileFor(document: Document): VirtualFile? {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return null
        if (file.name != LOCAL_PROPERTIES_FILE_NAME) return null
        // Limits the listener to the file directly in the project's base directory.
        if (project.baseDir != file.parent) return null
        return file
    }

    /**
     * Counts trimmed lines that begin with the key and contain '='. For example,
     * "local.ohos.path=a" and "  local.ohos.path = b" count as 2, so this returns true. A
     * commented "#local.ohos.path=a" does not count.
     */
    private fun hasDuplicateProperty(content: String, key: String): Boolean {
        return content.lineSequence()
            .map { it.trim() }
            .count { it.startsWith(key) && it.contains("=") } > 1
    }

    /**
     * Properties.load applies escape handling, line continuations and ':' separators, unlike
     * readLineProperty.
     */
    private fun parseProperties(content: String): Properties = Properties().apply {
        load(content.reader())
    }

    private data class SavedPathProperties(
        val devEcoPath: String?,
        val ohosPath: String?
    )

    private data class SavedPathValidationError(
        val propertyKey: String,
        val revertProperty: Boolean,
        val notificationTitle: String,
        val message: String
    )

    /**
     * Queued through runImmediateOnEdt because the document can only be changed on the EDT inside
     * a write action.
     */
    private fun restorePropertyOnEdt(
        document: Document,
        file: VirtualFile,
        propertyKey: String,
        snapshot: String?,
        errorMessage: String?,
        notificationTitle: String = "Invalid local.properties"
    ) {
        LocalPropertiesSaveCoordinator.getInstance(project).runImmediateOnEdt {
            ApplicationManager.getApplication().runWriteAction {
                try {
                    val current = document.text
                    val restored = mergePropertyFromSnapshot(current, propertyKey, snapshot)
                    // setText is skipped when the merge changes nothing, so no empty modification
                    // is recorded.
                    if (restored != current) {
                        document.setText(restored)
                    }
                } catch (e: Exception) {
                    LOG.warn("Failed to revert $propertyKey in local.properties", e)
                }
            }
            // A null message reverts without notifying.
            if (errorMessage != null) {
                OhosSyncNotification.showErrorNotification(
                    project,
                    notificationTitle,
                    errorMessage
                )
            }
        }
    }

    /**
     * Example: current "a=1\nlocal.ohos.path=x\nlocal.ohos.path=y" with snapshot
     * "a=1\nlocal.ohos.path=old" removes both active lines, then inserts "local.ohos.path=old" at
     * snapshot index 1, giving "a=1\nlocal.ohos.path=old\n". With a null snapshot the key's lines
     * are only removed.
     */
    private fun mergePropertyFromSnapshot(current: String, propertyKey: String, snapshot: String?): String {
        val snapshotText = snapshot ?: ""
        val previousLine = snapshotText.lineSequence().firstOrNull {
            val trimmed = it.trim()
            !trimmed.startsWith("#") && !trimmed.startsWith("!") && trimmed.startsWith("$propertyKey=")
        }

        val snapshotCommentLine = findCommentLineForKey(snapshotText, propertyKey)

        val lines = current.lines().toMutableList()
        lines.removeAll { line ->
            val trimmed = line.trim()
            !trimmed.startsWith("#") && !trimmed.startsWith("!") && trimmed.startsWith("$propertyKey=")
        }

        // If the snapshot has no active line for the key, a '#'-commented line for it is restored
        // instead; with neither, the key simply disappears.
        val restoredLine = previousLine ?: snapshotCommentLine
        if (restoredLine != null) {
            val insertAt = findPropertyInsertIndex(lines, propertyKey, snapshotText)
            // The index is clamped again, so an insert position past the end becomes an append.
            lines.add(insertAt.coerceIn(0, lines.size), restoredLine)
        }

        // Trailing blank lines are dropped and exactly one newline is added; an empty result stays
        // "" rather than "\n".
        val result = lines.joinToString("\n").trimEnd()
        return if (result.isEmpty()) "" else result + "\n"
    }

    /**
     * Matches only '#' comments whose text, after the '#' and spaces, starts with "key=", such as
     * "# local.ohos.path=/x"; '!' comments are not matched.
     */
    private fun findCommentLineForKey(content: String, propertyKey: String): String? {
        return content.lineSequence().firstOrNull { line ->
            val trimmed = line.trim()
            trimmed.startsWith("#") && trimmed.substringAfter('#').trim().startsWith("$propertyKey=")
        }
    }

    /**
     * Reuses the key's line position from the snapshot, either an active or a commented line,
     * capped at the current line count; the key is appended when the snapshot has no such line.
     */
    private fun findPropertyInsertIndex(currentLines: List<String>, propertyKey: String, snapshot: String): Int {
        val snapshotLines = snapshot.lines()
        val snapshotIndex = snapshotLines.indexOfFirst { line ->
            val trimmed = line.trim()
            trimmed.startsWith("$propertyKey=") ||
                (trimmed.startsWith("#") && trimmed.substringAfter('#').trim().startsWith("$propertyKey="))
        }
        return if (snapshotIndex >= 0) {
            snapshotIndex.coerceAtMost(currentLines.size)
        } else {
            currentLines.size
        }
    }

    /**
     * On Windows the text goes through Properties parsing; elsewhere raw lines are read, so
     * backslashes and other characters are kept exactly as written.
     */
    private fun readSavedPathProperties(content: String): SavedPathProperties {
        if (isWindows()) {
            val props = parseProperties(content)
            return SavedPathProperties(
                devEcoPath = props.getProperty("local.deveco.path")?.trim()?.takeIf { it.isNotEmpty() },
                ohosPath = props.getProperty("local.ohos.path")?.trim()?.takeIf { it.isNotEmpty() }
            )
        }
        return SavedPathProperties(
            devEcoPath = readLineProperty(content, "local.deveco.path"),
            ohosPath = readLineProperty(content, "local.ohos.path")
        )
    }

    private fun readPathProperty(content: String, key: String): String? {
        return if (isWindows()) {
            parseProperties(content).getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }
        } else {
            readLineProperty(content, key)
        }
    }

    /**
     * Takes the first non-comment line starting with exactly "key=", with no space before '='. For
     * example, "  local.deveco.path= /opt/deveco " gives "/opt/deveco". An empty value gives null.
     */
    private fun readLineProperty(content: String, key: String): String? {
        val line = content.lineSequence()
            .map { it.trim() }
            .firstOrNull { !it.startsWith("#") && !it.startsWith("!") && it.startsWith("$key=") }
        return line?.substringAfter("=", "")?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun isWindows(): Boolean {
        // Checked on every call by searching the lowercased os.name for "win".
        return System.getProperty("os.name").lowercase().contains("win")
    }

    /**
     * Returns "" when the snapshot is null or lacks the key, matching the empty form the caches
     * use.
     */
    private fun lastSavedPropertyFromSnapshot(content: String?, key: String): String {
        return readPathProperty(content.orEmpty(), key).orEmpty()
    }

    /** Properties from disk; must be called only off EDT. Null if file missing/unreadable. */
    private fun loadDiskProperties(): Properties? = parseProperties(readDiskText() ?: return null)

    /**
     * The default argument is evaluated on each call, so the file is looked up fresh in the
     * project base directory.
     */
    private fun readDiskText(
        file: VirtualFile? = project.baseDir?.findChild(LOCAL_PROPERTIES_FILE_NAME)
    ): String? {
        val f = file ?: return null
        if (!f.isValid) return null
        return try {
            // Decoded as UTF-8; a read failure is logged and reported as null, just like a missing
            // or invalid file.
            String(f.contentsToByteArray(), Charsets.UTF_8)
        } catch (e: Exception) {
            LOG.warn("Failed to read $LOCAL_PROPERTIES_FILE_NAME from disk: ${e.message}")
            null
        }
    }
}
