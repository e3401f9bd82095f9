package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.editor.ConfigChangeTracker
import org.lorvenor.kmp.tools.ohos.sync.listeners.LocalPropertiesSaveCoordinator
import org.lorvenor.kmp.tools.ohos.sync.steps.EnvConfiguredOhosBuildStep
import org.lorvenor.kmp.tools.ohos.sync.steps.OhosSyncStep
import org.lorvenor.kmp.tools.ohos.sync.steps.PostSyncStep
import org.lorvenor.kmp.tools.ohos.sync.steps.PreSyncStep
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncConsole
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/**
 * Project-level service for managing HarmonyOS project synchronization.
 * Implements a pipeline architecture with pluggable sync steps.
 * Supports IntelliJ-standard cancellation via [rethrowIfProcessCanceled].
 */
@Service(Service.Level.PROJECT)
class OhosProjectSyncService(private val project: Project) {

    companion object {
        private val LOG = Logger.getInstance(OhosProjectSyncService::class.java)
        private const val NOTIFICATION_GROUP_ID = "HarmonyOS Sync"

        fun getInstance(project: Project): OhosProjectSyncService =
            project.getService(OhosProjectSyncService::class.java)
    }

    // Sync state enumeration
    enum class SyncState {
        IDLE, SYNCING, SUCCESS, FAILED
    }

    // Current sync state
    private val syncStateRef = AtomicReference(SyncState.IDLE)

    // Reference to the process handler for cancellation support
    private var processHandler: OSProcessHandler? = null

    // Registered sync steps (in execution order)
    private val syncSteps: List<OhosSyncStep> = listOf(
        PreSyncStep(),
        EnvConfiguredOhosBuildStep(),
        PostSyncStep()
    )

    // Document listener for protecting local.properties during sync
    private var documentListener: DocumentListener? = null
    private var listenerDoc: Document? = null

    /**
     * Gets the current sync state.
     */
    fun getSyncState(): SyncState = syncStateRef.get()

    /**
     * Checks if sync is currently in progress.
     */
    val isSyncing: Boolean get() = syncStateRef.get() == SyncState.SYNCING

    /**
     * Sets the process handler for cancellation support.
     */
    fun setProcessHandler(processHandler: OSProcessHandler) {
        // Only the latest handler is kept. Setting a new one replaces the previous reference.
        this.processHandler = processHandler
    }

    /**
     * Stops the current sync operation.
     */
    fun stop() {
        // Does nothing when no handler has been set.
        processHandler?.destroyProcess()
    }

    /**
     * Result of a sync operation.
     */
    data class SyncResult(
        val success: Boolean,
        val message: String,
        val failedStep: String? = null,
        val details: String = ""
    )

    /**
     * Performs the HarmonyOS project synchronization.
     *
     * This method:
     * 1. Refreshes local.properties in the VFS and the DevEco path cache
     * 2. Makes local.properties read-only during sync
     * 3. Executes all registered sync steps in order
     * 4. Restores local.properties to writable state
     *
     * @param ohosProjectPath Path to the HarmonyOS project root
     * @param onProgress Optional callback for progress updates
     * @return SyncResult indicating success or failure
     */
    fun sync(
        ohosProjectPath: Path,
        onProgress: ((String) -> Unit)? = null
    ): SyncResult {
        // Check if sync is already in progress
        val currentState = syncStateRef.get()
        /**
         * Returns before the try, so the finally block does not run: state, tracker suppression
         * and file protection are left exactly as the running sync set them.
         */
        if (currentState == SyncState.SYNCING || !syncStateRef.compareAndSet(currentState, SyncState.SYNCING)) {
            return SyncResult(
                success = false,
                message = "Sync already in progress",
                details = "Current state: $currentState"
            )
        }

        // The compareAndSet above has set SYNCING; suppress config tracker before any VFS writes
        /**
         * Suppression must come before the VFS refresh below, or the refresh of local.properties
         * would be recorded as a pending config change.
         */
        ConfigChangeTracker.getInstance(project).suppress()

        /**
         * Refreshed before the DevEco cache, so the cache reads the current local.properties
         * content.
         */
        OhosProjectPath.refreshLocalPropertiesVfs(project)

        // Refresh DevEco path cache before sync
        DevEcoPathService.getInstance(project).refresh()

        // Make local.properties read-only to prevent modifications during sync
        setLocalPropertiesWritable(false)

        val console = project.getService(OhosSyncConsole::class.java)
        console.show()
        console.printlnTimestamped("HarmonyOS sync started (path: ${ohosProjectPath})", ConsoleViewContentType.NORMAL_OUTPUT)

        LOG.info("Starting HarmonyOS project sync for: $ohosProjectPath")

        /**
         * Every exit from here on, including the early returns, passes through finally. The
         * SUCCESS and FAILED states set inside are overwritten with IDLE there, so callers see
         * them only while the method is still running.
         */
        try {
            // Execute all sync steps in order
            for (step in syncSteps) {
                // Steps run strictly in list order. The first step whose checkStatus or execute
                // reports failure stops the pipeline, and later steps are skipped.
                val stepName = step.getStepName()
                LOG.info("Executing sync step: $stepName")
                console.printlnTimestamped("Step starting: $stepName", ConsoleViewContentType.NORMAL_OUTPUT)
                onProgress?.invoke("Executing: $stepName")

                // Check prerequisites first
                val statusResult = step.checkStatus(project, ohosProjectPath)
                // A failed prerequisite returns the step's details but a generic message, unlike
                // an execute failure, which passes the step's own message through.
                if (!statusResult.success) {
                    LOG.warn("Step $stepName prerequisites not met: ${statusResult.message}")
                    syncStateRef.set(SyncState.FAILED)
                    console.printlnTimestamped(
                        "Sync failed before step \"$stepName\": ${statusResult.message}",
                        ConsoleViewContentType.ERROR_OUTPUT
                    )
                    return SyncResult(
                        success = false,
                        message = "Sync failed at step: $stepName",
                        failedStep = stepName,
                        details = statusResult.details
                    )
                }

                // Execute the step
                val executeResult = step.execute(project, ohosProjectPath)
                if (!executeResult.success) {
                    LOG.warn("Step $stepName failed: ${executeResult.message}")
                    syncStateRef.set(SyncState.FAILED)
                    console.printlnTimestamped(
                        "Step failed: $stepName — ${executeResult.message}",
                        ConsoleViewContentType.ERROR_OUTPUT
                    )
                    return SyncResult(
                        success = false,
                        message = executeResult.message,
                        failedStep = stepName,
                        details = executeResult.details
                    )
                }

                console.printlnTimestamped("Step finished: $stepName", ConsoleViewContentType.SYSTEM_OUTPUT)
                LOG.info("Step $stepName completed successfully")
            }

            // All steps completed successfully
            syncStateRef.set(SyncState.SUCCESS)

            // Clear pending config changes — sync has applied the current state
            ConfigChangeTracker.getInstance(project).clearAll()

            // Refresh the local.properties coordinator's baseline
            LocalPropertiesSaveCoordinator.getInstance(project).refreshLocalPropertiesBaseline()

            LOG.info("HarmonyOS project sync completed successfully")
            console.printlnTimestamped("HarmonyOS sync finished successfully.", ConsoleViewContentType.SYSTEM_OUTPUT)
            return SyncResult(
                success = true,
                message = "HarmonyOS project sync completed successfully"
            )

        } catch (e: Exception) {
            // Cancellation must propagate to the platform rather than become a FAILED result. The
            // finally block still runs before the exception leaves.
            rethrowIfProcessCanceled(e)
            LOG.error("Unexpected error during sync", e)
            syncStateRef.set(SyncState.FAILED)
            console.printlnTimestamped(
                "Sync aborted: ${e.message ?: e.javaClass.simpleName}",
                ConsoleViewContentType.ERROR_OUTPUT
            )
            return SyncResult(
                success = false,
                message = "Sync failed with unexpected error",
                details = e.message ?: "An internal error occurred during sync"
            )
        } finally {
            // Always restore local.properties to writable state
            setLocalPropertiesWritable(true)
            // Suppress config-change detection briefly to absorb events
            // triggered by the read-only toggle above.
            ConfigChangeTracker.getInstance(project).suppress(2000)
            // Set to IDLE instead of retaining SUCCESS/FAILED.
            syncStateRef.set(SyncState.IDLE)
        }
    }

    /**
     * Resets sync state to IDLE.
     */
    fun resetState() {
        syncStateRef.set(SyncState.IDLE)
    }

    /**
     * Makes local.properties writable or protected from modifications during sync.
     * When writable = false, a DocumentListener is attached to warn users.
     * When writable = true, the listener is removed.
     */
    private fun setLocalPropertiesWritable(writable: Boolean) {
        // The toggle is queued on the EDT and runs inside a write action after this method
        // returns. So the read-only state can take effect after steps have already started, and
        // the restore can land after sync has returned.
        ApplicationManager.getApplication().invokeLater {
            ApplicationManager.getApplication().runWriteAction {
                try {
                    val localPropertiesFile = project.baseDir
                        ?.findChild("local.properties")

                    // If the project base directory has no local.properties, both directions do
                    // nothing.
                    if (localPropertiesFile != null) {
                        if (!writable) {
                            localPropertiesFile.setWritable(false)

                            val fileDocumentManager = FileDocumentManager.getInstance()
                            val document = fileDocumentManager.getDocument(localPropertiesFile)
                            // The null check stops a second listener from being attached if two
                            // read-only requests are queued before a restore.
                            if (document != null && documentListener == null) {
                                val listener = object : DocumentListener {
                                    override fun beforeDocumentChange(event: DocumentEvent) {
                                        NotificationGroupManager.getInstance()
                                            .getNotificationGroup(NOTIFICATION_GROUP_ID)
                                            .createNotification(
                                                "Sync in Progress",
                                                "Cannot modify local.properties while HarmonyOS sync is in progress.",
                                                NotificationType.WARNING
                                            )
                                            .notify(project)
                                    }
                                }
                                document.addDocumentListener(listener)
                                documentListener = listener
                                // The document is kept so that removal targets the same instance
                                // the listener was added to.
                                listenerDoc = document
                            }
                        } else {
                            localPropertiesFile.setWritable(true)

                            // Restoring when no listener was attached only makes the file
                            // writable.
                            documentListener?.let { listener ->
                                listenerDoc?.removeDocumentListener(listener)
                            }
                            documentListener = null
                            listenerDoc = null
                        }
                    }
                } catch (e: Exception) {
                    // Failures are only logged and never change the sync result.
                    LOG.warn("Failed to change local.properties writable status", e)
                }
            }
        }
    }
}
