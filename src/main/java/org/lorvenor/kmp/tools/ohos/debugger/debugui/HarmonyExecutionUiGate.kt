/*
 * Reports whether execution toolbar actions should be blocked while an OHOS sync or a Gradle sync
 * is running. It also asks the IDE to refresh action states after that may have changed.
 */
package org.lorvenor.kmp.tools.ohos.debugger.debugui

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

import org.lorvenor.kmp.tools.ohos.sync.OhosProjectSyncService

/** OHOS / Gradle 同步期间执行工具栏的可用性判断与刷新。 */
object HarmonyExecutionUiGate {
  /** OHOS 同步或 Gradle sync 进行中时为 true。 */
  fun isExecutionToolbarBlocked(project: Project?): Boolean {
    if (project == null || project.isDisposed) return false
    if (OhosProjectSyncService.getInstance(project).isSyncing) return true
    return isGradleSyncInProgress(project)
  }

  private fun isGradleSyncInProgress(project: Project): Boolean =
    try {
      // Any failure reading the Gradle sync state counts as not syncing.
      GradleSyncState.getInstance(project).isSyncInProgress
    } catch (_: Throwable) {
      false
    }

  /**
   * A null project is allowed; only a disposed project or application skips the refresh.
   * Incrementing ActivityTracker on the EDT prompts the IDE to update action states again.
   */
  fun notifyToolbarUpdate(project: Project?) {
    if (project != null && project.isDisposed) return

    val app = ApplicationManager.getApplication()
    if (app.isDisposed) return
    val bump = Runnable { ActivityTracker.getInstance().inc() }
    if (app.isDispatchThread) {
      bump.run()
    } else {
      app.invokeLater(bump)
    }
  }
}
