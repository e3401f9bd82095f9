/*
 * Keeps reapplying the persistent stripe settings to the HarmonyOSSync tool window on a timer that
 * lives as long as the project. start marks the project with a user-data key, so any later call
 * returns early. It then schedules a task on a Swing-thread Alarm whose parent disposable is the
 * project, and the task reschedules itself after each run. Each tick hands the stripe work to
 * invokeLater with any modality, so the work runs even while a modal dialog is open, and every
 * tick skips a disposed project.
 */
package org.lorvenor.kmp.tools.ohos.sync.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.Alarm

/**
 * 对同一项目做轻量轮询，反复补上工具窗口侧边条；
 * 每个项目只启动一次（由 [STRIPE_ALARM_STARTED] 标记）。
 */
internal object OhosHarmonySyncStripeScheduler {

    private val STRIPE_ALARM_STARTED =
        Key.create<Boolean>("ohos.harmonySync.stripe.alarm.started")

    private const val FAST_INTERVAL_MS = 500L
    private const val FAST_PHASE_TICKS = 120
    private const val SLOW_INTERVAL_MS = 15_000L

    /**
     * 在项目打开后的前约 60s 内保持较密的轮询（修「刚启动缺一条」），
     * 之后每 15s 查一次，直至项目关闭随子 [Alarm] 一起结束。
     */
    fun start(project: Project) {
        if (project.getUserData(STRIPE_ALARM_STARTED) == true) {
            return
        }
        project.putUserData(STRIPE_ALARM_STARTED, true)

        val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, project)

        val task = object : Runnable {
            var fastTicksRemaining = FAST_PHASE_TICKS

            override fun run() {
                if (project.isDisposed) {
                    return
                }
                ApplicationManager.getApplication().invokeLater(
                    Runnable {
                        if (project.isDisposed) return@Runnable
                        OhosHarmonySyncToolWindowAppearance.applyPersistentStripe(project)
                    },
                    ModalityState.any(),
                )
                // The first 120 ticks each wait 500 ms, about 60 s in total; once the counter
                // reaches zero, every later tick waits 15 s.
                val delayMs = if (fastTicksRemaining > 0) {
                    fastTicksRemaining--
                    FAST_INTERVAL_MS
                } else {
                    SLOW_INTERVAL_MS
                }
                alarm.addRequest(this, delayMs)
            }
        }
        alarm.addRequest(task, 0)
    }
}
