/*
 * Installs scroll prefetch for one LLDB session whenever it pauses or changes frame. It queues
 * three attach attempts at 0, 350 and 900 ms on a Swing-thread alarm, because the Variables UI may
 * not exist yet. Each attempt checks that this session is still the current one. On stop it
 * disposes the alarm, detaches every tree, and then reattaches to whichever other LLDB session is
 * now current.
 */
package org.lorvenor.kmp.tools.ohos.debugger.debugui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.Alarm
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import org.lorvenor.kmp.tools.ohos.debugger.LLDBDebugProcess

/**
 * 在调试会话中多次延迟尝试安装滚动预取（Debug UI 组件可能在首次回调时尚未就绪）。
 */
class LldbVariablesScrollPrefetchSessionListener(
    private val session: XDebugSession,
) : XDebugSessionListener {

    private val retryAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, session.project)

    override fun sessionPaused() {
        scheduleAttachAttempts()
    }

    override fun stackFrameChanged() {
        scheduleAttachAttempts()
    }

    override fun sessionStopped() {
        retryAlarm.dispose()
        // detachAll clears trees of every session, not just this one, which is why
        // reattachCurrentSession follows.
        LldbVariablesScrollPrefetch.detachAll()
        reattachCurrentSession()
    }

    private fun reattachCurrentSession() {
        if (!LldbVariablesScrollPrefetch.isEnabled()) return
        ApplicationManager.getApplication().invokeLater {
            if (session.project.isDisposed) return@invokeLater
            val current = XDebuggerManager.getInstance(session.project).currentSession ?: return@invokeLater
            // Skips the case where this stopping session is still current, as well as sessions
            // that are stopped or not LLDB ones.
            if (current == session || current.isStopped || current.debugProcess !is LLDBDebugProcess) return@invokeLater
            val root = current.ui?.component ?: return@invokeLater
            LldbVariablesScrollPrefetch.attachAllInSessionUi(root, current)
        }
    }

    private fun scheduleAttachAttempts() {
        if (!LldbVariablesScrollPrefetch.isEnabled()) return
        if (session.project.isDisposed) return
        // Earlier requests are not cancelled, so repeated pauses queue extra attempts. These are
        // harmless because attaching skips trees that are already attached.
        retryAlarm.addRequest({ doAttach() }, 0)
        retryAlarm.addRequest({ doAttach() }, 350)
        retryAlarm.addRequest({ doAttach() }, 900)
    }

    private fun doAttach() {
        if (session.project.isDisposed) return
        if (XDebuggerManager.getInstance(session.project).currentSession != session) return
        val ui = session.ui ?: return
        val root = ui.component ?: return
        LldbVariablesScrollPrefetch.attachAllInSessionUi(root, session)
    }
}
