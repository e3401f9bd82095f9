/*
 * Sets up HarmonyOS sync when a project opens, and only after the platform reports that
 * post-startup activities have passed. It then attaches VFS and document-save listeners to one
 * message-bus connection owned by the project, plus PSI listeners for the config files, and
 * captures the baselines they compare against. Next it reads the DevEco and OHOS paths from
 * local.properties. If the OHOS project path validates, a background sync starts. Otherwise,
 * content roots with "ohos"-named folders are removed from every module in a write action. Error
 * notifications for invalid configured paths are posted afterwards on the event thread.
 */
package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.AppTopics
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.util.messages.Topic
import java.nio.file.Paths
import java.util.Properties
import kotlinx.coroutines.suspendCancellableCoroutine
import org.lorvenor.kmp.tools.ohos.log.global.GlobalData
import org.lorvenor.kmp.tools.ohos.sync.editor.AppJsonChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.BaseConfigFileChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.BuildProfileChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.CMakeListsChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.ConfigChangeTracker
import org.lorvenor.kmp.tools.ohos.sync.editor.FormConfigChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.HvigorConfigChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.MainPagesJsonChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.ModuleJsonChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.OhPackageJsonChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.ParameterFileChangeListener
import org.lorvenor.kmp.tools.ohos.sync.editor.SyscapJsonChangeListener
import org.lorvenor.kmp.tools.ohos.sync.listeners.LocalPropertiesListener
import org.lorvenor.kmp.tools.ohos.sync.listeners.LocalPropertiesSaveCoordinator
import org.lorvenor.kmp.tools.ohos.sync.listeners.LocalPropertiesSaveListener
import org.lorvenor.kmp.tools.ohos.sync.listeners.OhosConfigFileSaveListener
import org.lorvenor.kmp.tools.ohos.sync.listeners.OhosProjectFileListener
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosProjectViewStep
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncNotification

/**
 * Startup activity that initializes HarmonyOS project synchronization.
 *
 * The initial sync runs only after the post-startup phase completes.
 */
class OhosSyncStartupActivity : ProjectActivity {

    companion object {
        private val LOG = Logger.getInstance(OhosSyncStartupActivity::class.java)

        // Falls back to AppTopics when FileDocumentManagerListener has no TOPIC field
        private val fileDocumentSyncTopic: Topic<FileDocumentManagerListener> =
            try {
                // getField finds only a public static field, and get(null) reads it. A missing
                // field throws NoSuchFieldException, a ReflectiveOperationException, which selects
                // the fallback. The cast is unchecked because generic types are erased at runtime.
                @Suppress("UNCHECKED_CAST")
                FileDocumentManagerListener::class.java.getField("TOPIC").get(null) as Topic<FileDocumentManagerListener>
            } catch (e: ReflectiveOperationException) {
                AppTopics.FILE_DOCUMENT_SYNC
            }
    }

    /**
     * Passing the project as the parent disposable ties each of the ten listeners to the project's
     * lifetime, so they are detached when it closes.
     */
    private fun registerConfigFileListeners(project: Project) {
        val psiManager = PsiManager.getInstance(project)
        val listeners = listOf<BaseConfigFileChangeListener>(
            BuildProfileChangeListener(project),
            ModuleJsonChangeListener(project),
            OhPackageJsonChangeListener(project),
            AppJsonChangeListener(project),
            MainPagesJsonChangeListener(project),
            HvigorConfigChangeListener(project),
            SyscapJsonChangeListener(project),
            CMakeListsChangeListener(project),
            FormConfigChangeListener(project),
            ParameterFileChangeListener(project)
        )
        listeners.forEach { psiManager.addPsiTreeChangeListener(it, project) }
        LOG.info("Registered ${listeners.size} config file change listeners")
    }

    // Path segments shared with the project base path (its ancestors) are not considered.
    private fun hasOhosSegmentOutsideBase(url: String, basePath: String): Boolean {
        val parts = VfsUtilCore.urlToPath(url).split('/')
        val baseParts = basePath.trimEnd('/').split('/')
        var i = 0
        // Skips the common leading segments. With base "/work/ohos-demo/app" and URL path
        // "/work/ohos-demo/app/Ohos/entry", i stops at 4 and "Ohos" matches.
        // "/work/ohos-demo/app/src" leaves only "src", so "ohos-demo" in the base never matches.
        while (i < parts.size && i < baseParts.size && parts[i] == baseParts[i]) i++
        return parts.drop(i).any { it.startsWith("ohos", ignoreCase = true) }
    }

    /**
     * Returns at once if the phase has already passed. Otherwise it polls by re-posting a check to
     * the event thread until the phase passes or the project is disposed.
     */
    private suspend fun awaitPostStartupActivitiesPassed(project: Project) {
        val startupManager = StartupManager.getInstance(project)
        if (startupManager.postStartupActivityPassed()) return

        suspendCancellableCoroutine<Unit> { cont ->
            val app = ApplicationManager.getApplication()

            // lateinit lets the Runnable refer to itself so it can queue its own retry.
            lateinit var retry: Runnable
            retry = Runnable {
                // Once the coroutine is cancelled or resumed, the loop stops instead of re-posting
                // forever.
                if (!cont.isActive) return@Runnable
                when {
                    // Cancelling makes the suspension throw CancellationException, which ends
                    // execute before any listener is registered.
                    project.isDisposed -> cont.cancel()
                    // The empty lambda is the onCancellation handler; nothing needs undoing if
                    // cancellation races the resume.
                    startupManager.postStartupActivityPassed() -> cont.resume(Unit) { }
                    else -> app.invokeLater(retry, ModalityState.any())
                }
            }

            // ModalityState.any() lets the check run even while a modal dialog is open, so the
            // wait is not blocked by modality.
            app.invokeLater(retry, ModalityState.any())
        }
    }

    override suspend fun execute(project: Project) {
        // The default project is a settings template, not a real project, so no sync is wired for
        // it.
        if (project.isDefault) return
        awaitPostStartupActivitiesPassed(project)

        LOG.info("Initializing HarmonyOS sync for project: ${project.name}")
        // A single global slot: each project that opens overwrites the value set by an earlier
        // one.
        GlobalData.project = project
        DevEcoPathService.getInstance(project).refresh()

        val localPropertiesListener = LocalPropertiesListener(project)
        val ohosProjectFileListener = OhosProjectFileListener(project)
        val localPropertiesSaveListener = LocalPropertiesSaveListener(project)
        val configFileSaveListener = OhosConfigFileSaveListener(project)

        // Register all listeners on a single connection
        val messageBus = ApplicationManager.getApplication().messageBus
        // Connecting with the project as parent disconnects every subscription below when the
        // project is disposed.
        val connection = messageBus.connect(project)
        connection.subscribe(VirtualFileManager.VFS_CHANGES, localPropertiesListener)
        connection.subscribe(VirtualFileManager.VFS_CHANGES, ohosProjectFileListener)
        connection.subscribe(fileDocumentSyncTopic, localPropertiesSaveListener)
        connection.subscribe(fileDocumentSyncTopic, configFileSaveListener)

        // Initialize listeners
        localPropertiesListener.initialize()
        localPropertiesSaveListener.initialize()

        // Let the save coordinator refresh the local.properties content baseline
        LocalPropertiesSaveCoordinator.getInstance(project).registerLocalPropertiesBaselineRefresher {
            // The lambda captures this particular listener instance, so baseline refreshes from
            // the coordinator reach the listener subscribed above.
            localPropertiesListener.refreshContentBaseline()
        }

        // Register PSI change listeners for configuration files
        registerConfigFileListeners(project)

        // Capture the current on-disk baselines of the config files
        ConfigChangeTracker.getInstance(project).refreshDiskBaselines()

        LOG.info("HarmonyOS sync listeners initialized successfully")

        val localFile = OhosProjectPath.getLocalPropertiesFile(project)
        var configuredDevEco: String? = null
        var configuredOhos: String? = null
        if (localFile != null) {
            try {
                // use closes the stream even when load throws. A missing key gives null from
                // getProperty, so either value may stay null.
                val props = Properties().apply { localFile.inputStream.use { load(it) } }
                configuredDevEco = props.getProperty("local.deveco.path")?.trim()
                configuredOhos = props.getProperty("local.ohos.path")?.trim()
            } catch (e: Exception) {
                // Any read failure leaves both paths null, which later disables both path
                // notifications.
                LOG.warn("Failed to read local.properties at startup", e)
            }
        }

        // Check if OHOS project exists before perform initial sync
        val ohosPath = OhosProjectPath.getOhosProjectPath(project)
        // ohosValid also decides, further down, whether the OHOS path notification can fire.
        val ohosValid = ohosPath != null && OhosProjectValidator.isValidHarmonyOsProject(ohosPath)
        if (ohosValid) {
            LOG.info("Valid HarmonyOS project found at $ohosPath. Triggering initial sync.")
            // Perform initial sync in background thread
            ApplicationManager.getApplication().invokeLater {
                val syncService = OhosProjectSyncService.getInstance(project)
                // Skips starting a second sync when the service already reports one in progress.
                if (!syncService.isSyncing) {
                    // The true argument makes the task cancellable from the progress UI.
                    ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Initializing HarmonyOS Project", true) {
                        override fun run(indicator: ProgressIndicator) {
                            indicator.text = "Syncing HarmonyOS project..."
                            // The service's progress messages replace the initial indicator text
                            // as the sync advances.
                            syncService.sync(ohosPath) { msg -> indicator.text = msg }
                        }
                    })
                }
            }
        } else {
            ApplicationManager.getApplication().invokeLater {
                // Changing module roots and committing the models requires a write action on the
                // event thread.
                ApplicationManager.getApplication().runWriteAction {
                    try {
                        // Without a base path there is nothing to compare content roots against,
                        // so the write action ends with no changes.
                        val basePath = project.basePath ?: return@runWriteAction
                        val kmpPath = Paths.get(basePath)

                        // Ensure view is hidden (though default might be hidden)
                        OhosProjectViewStep.hideView(project, kmpPath)

                        // Clean up modules
                        val moduleManager = ModuleManager.getInstance(project)
                        for (module in moduleManager.modules) {
                            // A modifiable model must be either committed or disposed; the if/else
                            // below does exactly one of the two for each module.
                            val model = ModuleRootManager.getInstance(module).modifiableModel
                            val toRemove = model.contentEntries.filter {
                                // A content root matches when a path segment beyond the folders it
                                // shares with the base path starts with "ohos" in any letter case,
                                // for example ".../OHOS" or ".../Ohos/entry".
                                hasOhosSegmentOutsideBase(it.url, basePath)
                            }
                            if (toRemove.isNotEmpty()) {
                                toRemove.forEach { model.removeContentEntry(it) }
                                model.commit()
                            } else {
                                model.dispose()
                            }
                        }
                    } catch (e: Exception) {
                        LOG.warn("Failed to cleanup OHOS models at startup", e)
                    }
                }
            }
        }

        // Copies the values into vals so the queued lambda works on fixed values read at startup.
        val devEcoRaw = configuredDevEco
        val ohosRaw = configuredOhos

        // Notifications are queued after the sync or cleanup block above, so they run after it on
        // the event thread.
        ApplicationManager.getApplication().invokeLater {
            if (!devEcoRaw.isNullOrBlank()) {
                // A blank or absent deveco path is not reported; only a set value that fails
                // validation raises an error.
                if (!OhosProjectPath.isValidDevEcoPath(devEcoRaw, project)) {
                    OhosSyncNotification.showErrorNotification(
                        project,
                        "Invalid local.properties",
                        "local.deveco.path is not a valid DevEco Studio installation path:\n$devEcoRaw\n\n" +
                            "The path must exist and point to the DevEco Studio installation " +
                            "(e.g. /Applications/DevEco-Studio.app/Contents)."
                    )
                }
            }

            // Reported only when the detected OHOS project was invalid but local.properties names
            // an explicit path, meaning the user's setting did not work.
            if (!ohosValid && !ohosRaw.isNullOrBlank()) {
                val resolved = OhosProjectPath.resolveExplicitOhosPath(ohosRaw, project)
                val validation = resolved?.let { OhosProjectValidator.validateProject(it) }
                // Three failures are treated alike: the path could not be resolved, validation
                // returned null, or validation failed.
                if (resolved == null || validation == null || !validation.isValid) {
                    // The list of missing files is shown when validation produced one; otherwise
                    // the message falls back to a generic one.
                    val detail = if (validation != null && validation.missingFiles.isNotEmpty()) {
                        "Missing files:\n${validation.getMissingFilesMessage()}"
                    } else {
                        "local.ohos.path is invalid or project structure incomplete."
                    }
                    // The note that the model was removed matches the non-valid branch above,
                    // which removes "ohos" content roots.
                    OhosSyncNotification.showErrorNotification(
                        project,
                        "Invalid HarmonyOS Path",
                        "$detail\nExisting OHOS model was removed."
                    )
                }
            }
        }
    }
}
