package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbModeTask
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Path

/**
 * Utility class for code indexing operations.
 * Handles triggering code re-indexing after file sync.
 */
object CodeIndexingUtils {

    private val LOG = Logger.getInstance(CodeIndexingUtils::class.java)

    /**
     * Trigger code indexing for the HarmonyOS project.
     * This ensures IDE features (navigation, completion, search) work correctly
     * after syncing generated files.
     *
     * @param project The IntelliJ project
     * @param ohosProjectPath The HarmonyOS project root path
     */
    fun triggerCodeIndexing(project: Project, ohosProjectPath: Path) {
        LOG.info("Triggering code indexing for HarmonyOS project: $ohosProjectPath")

        // Runs on the UI thread, where the write action further down must run.
        ApplicationManager.getApplication().invokeLater {
            try {
                // Step 1: Refresh virtual file system
                val vfsManager = VirtualFileManager.getInstance()
                // Roots change and indexing are started only after the refresh finishes, so the
                // files just synced to disk are visible when the project is rescanned.
                vfsManager.asyncRefresh {
                    LOG.info("VFS refresh completed")

                    // Step 2: Trigger project root change to start indexing
                    ApplicationManager.getApplication().runWriteAction {
                        val rootManager = ProjectRootManagerEx.getInstanceEx(project)
                        // The runnable is empty on purpose. The roots-change notification itself
                        // makes the IDE rescan project roots; nothing is edited.
                        rootManager.makeRootsChange({
                            // This triggers re-indexing of project structure
                        }, false, true)
                    }

                    // Step 3: Start dumb mode indexing task
                    DumbService.getInstance(project).queueTask(object : DumbModeTask() {
                        override fun performInDumbMode(indicator: ProgressIndicator) {
                            indicator.text = "Indexing HarmonyOS project files..."
                            LOG.info("Code indexing started for HarmonyOS project")
                        }

                        override fun toString(): String {
                            return "Index HarmonyOS Project"
                        }
                    })

                    LOG.info("Code indexing triggered successfully")
                }
            } catch (e: Exception) {
                LOG.error("Error triggering code indexing", e)
            }
        }
    }

    /**
     * Check if the IDE is currently in dumb mode (indexing in progress)
     */
    fun isIndexing(project: Project): Boolean {
        // True while dumb mode is active, so index-based features may be unavailable.
        return DumbService.getInstance(project).isDumb
    }

    /**
     * Wait for indexing to complete, then execute an action
     */
    fun runAfterIndexing(project: Project, action: () -> Unit) {
        // If the project is already smart, the action may run right away. Otherwise it runs once
        // indexing ends.
        DumbService.getInstance(project).runWhenSmart(action)
    }
}
