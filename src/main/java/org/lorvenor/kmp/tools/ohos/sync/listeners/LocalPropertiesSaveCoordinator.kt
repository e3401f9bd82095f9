/*
 * A project-level service through which the save side hands one-shot signals to
 * LocalPropertiesListener. A flag and a counter let a saver ask the later VFS handler to skip one
 * DevEco refresh or a number of sync notifications. A single slot holds a post-save task until the
 * VFS handler runs it. An alarm owned by the project debounces UI blocks on the Swing thread.
 */
package org.lorvenor.kmp.tools.ohos.sync.listeners

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.Alarm
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * local.properties 保存后的 VFS 处理与延迟 UI 协调。
 *
 * 保存后的待执行任务通过 [runPendingPostSaveIfAny] 执行。
 */
@Service(Service.Level.PROJECT)
class LocalPropertiesSaveCoordinator(private val project: Project) {

    private val skipNextVfsDevEcoRefresh = AtomicBoolean(false)
    /**
     * A counter rather than a flag lets several expected changes each suppress one notification.
     */
    private val skipNextSyncNotificationCount = AtomicInteger(0)
    /**
     * The slot holds one task, and a second schedulePostSave before it runs replaces the first.
     */
    private val pendingPostSave = AtomicReference<Runnable?>(null)
    private val localPropertiesBaselineRefresher = AtomicReference<Runnable?>(null)
    private val deferredSideEffectsAlarm =
        Alarm(Alarm.ThreadToUse.SWING_THREAD, project)

    fun markDevEcoPathHandledBySaveListener() {
        skipNextVfsDevEcoRefresh.set(true)
    }

    /**
     * getAndSet reads and clears in one atomic step, so only one consumer can see true.
     */
    fun consumeSkipVfsDevEcoRefresh(): Boolean =
        skipNextVfsDevEcoRefresh.getAndSet(false)

    fun markSkipNextSyncNotification(count: Int = 1) {
        if (count > 0) {
            skipNextSyncNotificationCount.addAndGet(count)
        }
    }

    fun consumeSkipNextSyncNotification(): Boolean {
        while (true) {
            val n = skipNextSyncNotificationCount.get()
            if (n <= 0) return false
            // The counter is decremented only while it is positive: starting at 2, two calls
            // return true, a third returns false, and the value never goes below zero.
            if (skipNextSyncNotificationCount.compareAndSet(n, n - 1)) return true
        }
    }

    fun schedulePostSave(task: Runnable) {
        pendingPostSave.set(task)
    }

    fun runPendingPostSaveIfAny() {
        // The task runs at most once, on the caller's thread.
        pendingPostSave.getAndSet(null)?.run()
    }

    fun runDeferredOnEdt(delayMs: Long = DEFERRED_UI_DELAY_MS, block: () -> Unit) {
        // Cancelling first means only the most recent block within the delay runs, and earlier
        // blocks are discarded rather than queued.
        deferredSideEffectsAlarm.cancelAllRequests()
        deferredSideEffectsAlarm.addRequest(
            Runnable {
                if (!project.isDisposed) block()
            },
            delayMs,
        )
    }

    fun runImmediateOnEdt(block: () -> Unit) {
        // Unlike runDeferredOnEdt, nothing is cancelled here, so every block runs.
        ApplicationManager.getApplication().invokeLater {
            if (!project.isDisposed) block()
        }
    }

    /**
     * 注册 local.properties 内容基线刷新器，供 [refreshLocalPropertiesBaseline] 调用。
     */
    fun registerLocalPropertiesBaselineRefresher(refresher: Runnable) {
        localPropertiesBaselineRefresher.set(refresher)
    }

    fun refreshLocalPropertiesBaseline() {
        // This does nothing if no refresher is registered.
        localPropertiesBaselineRefresher.get()?.run()
    }

    companion object {
        private const val DEFERRED_UI_DELAY_MS = 400L

        fun getInstance(project: Project): LocalPropertiesSaveCoordinator =
            project.getService(LocalPropertiesSaveCoordinator::class.java)
    }
}
