/*
 * Installs the sync console into the HarmonyOSSync tool window and makes its stripe persistent,
 * trying again at several points during startup because the window may not exist on the first try.
 * runActivity starts the stripe scheduler and then makes attach attempts at four points: at once,
 * when indexing finishes, once post-startup activities have passed, and whenever a tool window
 * with that id is registered. Each attempt runs on the EDT through invokeLater with any modality
 * and skips a disposed project. A tool window that is not registered yet makes the attempt do
 * nothing, and a later trigger retries.
 */
package org.lorvenor.kmp.tools.ohos.sync.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

/**
 * 在 [runActivity] 里做首次尝试挂上侧边窗与条，
 * 并在 postStartup、smart 模式以及工具窗口注册时再各补一次。
 */
class OhosHarmonySyncToolWindowActivity : StartupActivity, DumbAware {
    companion object {
        private const val STATE_CHANGED_THROTTLE_MS = 5_000L

        /**
         * Looks up the window by id and returns without doing anything when it is absent, leaving
         * the work to the other triggers in runActivity.
         */
        private fun tryAttachHarmonySyncUi(project: Project, console: OhosSyncConsole) {
            val toolWindow = ToolWindowManager.getInstance(project)
                .getToolWindow("HarmonyOSSync")
                ?: return
            console.installIntoToolWindow(toolWindow)
            OhosHarmonySyncToolWindowAppearance.applyPersistentStripe(toolWindow)
        }
    }

    override fun runActivity(project: Project) {
        OhosHarmonySyncStripeScheduler.start(project)
        val console = project.getService(OhosSyncConsole::class.java)

        val tryAttach = Runnable {
            ApplicationManager.getApplication().invokeLater(
                Runnable {
                    if (project.isDisposed) return@Runnable
                    tryAttachHarmonySyncUi(project, console)
                },
                ModalityState.any(),
            )
        }

        tryAttach.run()
        DumbService.getInstance(project).runWhenSmart {
            ApplicationManager.getApplication().invokeLater(
                Runnable {
                    if (project.isDisposed) return@Runnable
                    tryAttachHarmonySyncUi(project, console)
                },
                ModalityState.any(),
            )
        }

        val startupManager = StartupManager.getInstance(project)
        val tryAfterPostStartup = Runnable {
            val app = ApplicationManager.getApplication()
            // 反复排队到 EDT，直到 postStartup 活动完成后再挂载
            val tick = object : Runnable {
                override fun run() {
                    if (project.isDisposed) return
                    // When this check passes, tryAttach adds one more invokeLater hop before
                    // attaching. A disposed project ends the requeue loop through the check just
                    // above.
                    if (startupManager.postStartupActivityPassed()) {
                        tryAttach.run()
                    } else {
                        app.invokeLater(this, ModalityState.any())
                    }
                }
            }
            app.invokeLater(tick, ModalityState.any())
        }
        tryAfterPostStartup.run()

        // The connection uses the project as its disposable, so the listener is dropped when the
        // project closes.
        project.messageBus.connect(project)
            .subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
                override fun toolWindowsRegistered(
                    ids: List<String>,
                    toolWindowManager: ToolWindowManager,
                ) {
                    // Only a registration batch that contains this window's id triggers an attach;
                    // batches for other windows are ignored.
                    if (ids.any { it == "HarmonyOSSync" }) {
                        tryAttach.run()
                    }
                }
            })
    }
}
