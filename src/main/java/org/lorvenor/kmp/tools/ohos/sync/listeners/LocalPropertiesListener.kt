/*
 * Watches the local.properties file in the project root for changes on disk. It compares the
 * local.deveco.path and local.ohos.path values against a remembered baseline and shows a
 * notification when either value differs. The VFS callback only filters events and hands the work
 * to a pooled thread. On that thread the coordinator's pending post-save task runs first, and its
 * one-shot flags then decide whether the DevEco service is refreshed and whether a notification is
 * suppressed. The baseline fields are read and written under this listener's monitor, which
 * refreshContentBaseline also takes.
 */
package org.lorvenor.kmp.tools.ohos.sync.listeners

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import org.lorvenor.kmp.tools.ohos.sync.HarmonyLocalPropertiesSupport
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncNotification
import java.util.concurrent.atomic.AtomicLong

/**
 * local.properties 文件变化监听器
 * 
 * 监听项目根目录下 local.properties 的内容变化：
 * - 检测 local.deveco.path 变化并提示 DevEco 路径已变更
 * - 检测 local.ohos.path 变化并提示需要同步
 */
class LocalPropertiesListener(private val project: Project) : BulkFileListener {
    
    companion object {
        private val LOG = Logger.getInstance(LocalPropertiesListener::class.java)
        private const val DEBOUNCE_DELAY_MS = 500L
    }
    
    /** 上次记录的按文件读取的 local.ohos.path（已 trim）；空串表示无显式项。 */
    private var lastOhosExplicitNorm: String? = null
    /**
     * The value is stored untrimmed, and an absent property is stored as empty.
     */
    private var lastDevEcoNorm: String = ""
    
    private val lastChangeTime = AtomicLong(0)
    
    override fun after(events: MutableList<out VFileEvent>) {
        // A batch with several matching events still starts only one pooled task.
        val hasLocalPropertiesChange = events.any { isProjectLocalPropertiesEvent(it) }
        if (hasLocalPropertiesChange) {
            ApplicationManager.getApplication().executeOnPooledThread {
                if (project.isDisposed) return@executeOnPooledThread
                handleLocalPropertiesChangedOnDisk()
            }
        }
    }
    
    private fun isProjectLocalPropertiesEvent(event: VFileEvent): Boolean {
        val file = event.file ?: return false
        if (file.name != "local.properties") return false
        // Only the file directly in the base directory counts, so a local.properties in a
        // subdirectory has another parent and is ignored.
        return file.parent == project.baseDir
    }

    private fun handleLocalPropertiesChangedOnDisk() {
        val coordinator = LocalPropertiesSaveCoordinator.getInstance(project)
        // This task runs before the flag below is read, so anything it marks on the coordinator is
        // already visible to these checks.
        coordinator.runPendingPostSaveIfAny()

        // The flag is consumed on every change, including one that later returns early for the
        // baseline or the debounce, so one mark affects at most one disk change.
        val skipVfsDevEcoRefresh = coordinator.consumeSkipVfsDevEcoRefresh()
        if (!skipVfsDevEcoRefresh) {
            DevEcoPathService.getInstance(project).refresh()
        }

        synchronized(this) {
            // The baseline is null only until the first read. A change seen before initialize has
            // run just records the values and shows nothing.
            if (lastOhosExplicitNorm == null) {
                readContentBaseline()
                return
            }

            val currentTime = System.currentTimeMillis()
            val lastChange = lastChangeTime.get()
            // Example: changes at 1000 ms and 1300 ms are 300 ms apart, so the second is dropped
            // and lastChangeTime stays at 1000. Because the baseline is not updated, the next
            // change that passes still detects the new values.
            if (currentTime - lastChange < DEBOUNCE_DELAY_MS) return
            lastChangeTime.set(currentTime)

            // When the save listener has handled the DevEco path, lastDevEcoNorm keeps its old
            // value.
            if (!skipVfsDevEcoRefresh) {
                notifyDevEcoPathChangeIfNeeded()
            }

            notifyOhosPathChangeIfNeeded()
        }
    }

    /**
     * 检测 local.deveco.path 内容变化并显示路径变更通知。
     */
    private fun notifyDevEcoPathChangeIfNeeded() {
        val currentDevEco = HarmonyLocalPropertiesSupport.readProperty(project, "local.deveco.path").orEmpty()
        if (currentDevEco == lastDevEcoNorm) return

        LOG.info("local.deveco.path changed from '$lastDevEcoNorm' to '$currentDevEco'")
        lastDevEcoNorm = currentDevEco

        // The baseline is updated before the skip check, so a suppressed change is not reported by
        // a later event.
        if (LocalPropertiesSaveCoordinator.getInstance(project).consumeSkipNextSyncNotification()) {
            LOG.info("local.deveco.path revert — skip sync notification")
            return
        }

        val baseDir = project.baseDir ?: return
        val localPropertiesFile = baseDir.findChild("local.properties") ?: return

        // The coordinator keeps only the newest deferred block. When both values change in one
        // pass, the ohos block scheduled afterwards replaces this one.
        coordinatorRunDeferred {
            OhosSyncNotification.showDevEcoPathChangedNotification(project, localPropertiesFile)
        }
    }

    /**
     * 检测 local.ohos.path 内容变化并显示同步提示或错误通知。
     */
    private fun notifyOhosPathChangeIfNeeded() {
        val currentExplicit = readOhosExplicitNorm()
        // Because the values are trimmed, whitespace around the value is not treated as a change.
        if (currentExplicit == lastOhosExplicitNorm) return

        LOG.info(
            "local.ohos.path property changed from '${lastOhosExplicitNorm}' to '$currentExplicit'",
        )
        lastOhosExplicitNorm = currentExplicit

        if (LocalPropertiesSaveCoordinator.getInstance(project).consumeSkipNextSyncNotification()) {
            LOG.info("local.ohos.path revert — skip sync notification")
            return
        }

        val baseDir = project.baseDir ?: return
        val localPropertiesFile = baseDir.findChild("local.properties") ?: return

        coordinatorRunDeferred {
            // 有显式 local.ohos.path 但无法解析出项目路径：视为配置无效
            if (currentExplicit.isNotEmpty() && OhosProjectPath.getOhosProjectPath(project) == null) {
                OhosSyncNotification.showErrorNotification(
                    project,
                    "Invalid HarmonyOS Path",
                    "local.ohos.path is invalid or project structure incomplete.",
                )
                return@coordinatorRunDeferred
            }
            OhosSyncNotification.showSyncNeededNotification(project, localPropertiesFile)
        }
    }

    private fun readOhosExplicitNorm(): String =
        HarmonyLocalPropertiesSupport.readProperty(project, "local.ohos.path")?.trim().orEmpty()

    private fun coordinatorRunDeferred(block: () -> Unit) {
        LocalPropertiesSaveCoordinator.getInstance(project).runDeferredOnEdt(block = block)
    }

    /**
     * This takes the same monitor as the change handler, so a baseline refresh and a comparison
     * never interleave.
     */
    fun refreshContentBaseline() {
        ApplicationManager.getApplication().executeOnPooledThread {
            synchronized(this@LocalPropertiesListener) {
                readContentBaseline()
            }
        }
    }

    private fun readContentBaseline() {
        lastOhosExplicitNorm = readOhosExplicitNorm()
        lastDevEcoNorm = HarmonyLocalPropertiesSupport.readProperty(project, "local.deveco.path").orEmpty()
    }

    fun initialize() {
        refreshContentBaseline()
    }
}
