/*
 * For each project, listens to execution events. When a HarmonyRunConfiguration run is scheduled
 * in this project, it first stops every Harmony attach debug session there. The message bus
 * connection is registered with the project as its Disposable parent, so it disconnects when the
 * project is disposed.
 */
package org.lorvenor.kmp.tools.ohos.debugger.debugui

import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer

import org.lorvenor.kmp.tools.ohos.runconfig.HarmonyRunConfiguration

/**
 * [HarmonyRunConfiguration] 的执行开始调度时（processStartScheduled），
 * 先停止本项目中所有 Harmony Attach 调试会话。
 */
class HarmonyStopAttachBeforeHarmonyExecutionActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        val conn = project.messageBus.connect()
        Disposer.register(project, Disposable { conn.disconnect() })
        conn.subscribe(
            ExecutionManager.EXECUTION_TOPIC,
            object : ExecutionListener {
                override fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {
                    val p = env.project ?: return
                    // Ignores environments from a different project or from a disposed one.
                    if (p !== project || p.isDisposed) return
                    if (env.runProfile !is HarmonyRunConfiguration) return
                    // Checked first, so runs with no attach session skip the EDT call completely.
                    if (!HarmonyAttachDebugUi.hasAnyHarmonyAttachSession(p)) return
                    val app = ApplicationManager.getApplication()
                    val doStop = Runnable {
                        if (p.isDisposed) return@Runnable
                        HarmonyAttachDebugUi.stopAllHarmonyAttachSessions(p)
                    }
                    // On other threads, invokeAndWait blocks, so this callback returns only after
                    // the sessions have been stopped.
                    if (app.isDispatchThread) doStop.run() else app.invokeAndWait(doStop)
                }
            },
        )
    }
}
