/*
 * Recognizes Harmony attach debug sessions, uses that to hide the rerun button on debugger
 * toolbars, and stops such sessions. The two predicates differ. isHarmonyAttachSession trusts the
 * run configuration's debugMode and uses the session name only for other profile types.
 * isHarmonyAttachSessionForStop first requires an LLDBDebugProcess and then accepts either the
 * name or the debugMode.
 */
package org.lorvenor.kmp.tools.ohos.debugger.debugui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager

import org.lorvenor.kmp.tools.ohos.debugger.LLDBDebugProcess
import org.lorvenor.kmp.tools.ohos.runconfig.HarmonyRunConfiguration

/**
 * Harmony Attach 调试会话的识别、工具栏重跑按钮的隐藏判断与会话停止工具。
 */
object HarmonyAttachDebugUi {

    /**
     * profile 为 [HarmonyRunConfiguration] 时看其 `debugMode` 是否为 `"attach"`，
     * 否则看会话名是否以 "Attach to " 开头。
     */
    fun isHarmonyAttachSession(session: XDebugSession): Boolean {
        val profile = session.runProfile
        if (profile is HarmonyRunConfiguration) {
            return profile.configOptions.debugMode == "attach"
        }
        // A session named "Attach to 1234" with a non-Harmony profile counts here; a
        // HarmonyRunConfiguration with any debugMode other than "attach" does not, whatever its
        // name.
        return session.sessionName.startsWith("Attach to ")
    }

    /**
     * 停止用的判定：DebugProcess 须为 [LLDBDebugProcess]，且会话名以 "Attach to " 开头
     * 或 profile 为 `debugMode` 为 `"attach"` 的 [HarmonyRunConfiguration]。
     */
    fun isHarmonyAttachSessionForStop(session: XDebugSession): Boolean {
        if (session.debugProcess !is LLDBDebugProcess) return false
        if (session.sessionName.startsWith("Attach to ")) return true
        // The safe cast gives null for other profile types, so the comparison is false.
        return (session.runProfile as? HarmonyRunConfiguration)
            ?.configOptions?.debugMode == "attach"
    }

    /**
     * Lets callers skip stopping work when no open session matches the stop rule.
     */
    fun hasAnyHarmonyAttachSession(project: Project): Boolean {
        if (project.isDisposed) return false
        return XDebuggerManager.getInstance(project)
            .debugSessions
            .any { isHarmonyAttachSessionForStop(it) }
    }

    /**
     * 调试相关工具栏中重跑按钮所在的 place，用名称做粗匹配。
     */
    fun isDebuggerRerunToolbarPlace(place: String): Boolean = when {
        place == "DebuggerToolbar" -> true
        place == "RunnerToolbar" -> true
        // These checks are case-insensitive substring matches, so any place containing "debugger"
        // or "runnerlayout" in any case matches, beyond the two exact names above.
        place.contains("DEBUGGER", ignoreCase = true) -> true
        place.contains("RunnerLayout", ignoreCase = true) -> true
        else -> false
    }

    /**
     * 当前会话（无当前会话时取唯一的调试会话）为 [LLDBDebugProcess] 且属于 Harmony Attach 时为 true。
     */
    fun isHarmonyAttachRerunSuppressed(project: Project?): Boolean {
        if (project == null || project.isDisposed) return false
        val mgr = XDebuggerManager.getInstance(project)
        val selected = mgr.currentSession
        // With no selected session, the only open session is used; with zero or several open
        // sessions, nothing is suppressed.
        val session = selected ?: run {
            if (mgr.debugSessions.size != 1) return false
            mgr.debugSessions[0]
        }
        if (session.debugProcess !is LLDBDebugProcess) return false
        return isHarmonyAttachSession(session)
    }

    /** 在调试相关工具栏上、且当前为 Harmony Attach 会话时隐藏重跑按钮。 */
    fun shouldHideRerunInToolbar(e: AnActionEvent): Boolean {
        if (!isDebuggerRerunToolbarPlace(e.place)) return false
        return isHarmonyAttachRerunSuppressed(e.project)
    }

    /** 在 EDT 上停止所有 Harmony Attach 调试会话。 */
    fun stopAllHarmonyAttachSessions(project: Project) {
        if (project.isDisposed) return
        val app = ApplicationManager.getApplication()
        val stopRunnable = Runnable {
            if (project.isDisposed) return@Runnable
            val mgr = XDebuggerManager.getInstance(project)
            // Loops over a copy of the session list; an error stopping one session is ignored so
            // the rest are still stopped.
            for (session: XDebugSession in mgr.debugSessions.toList()) {
                if (!isHarmonyAttachSessionForStop(session)) continue
                try {
                    session.stop()
                } catch (_: Throwable) {
                }
            }
        }
        // Runs directly on the EDT; on any other thread, it blocks until the EDT has stopped the
        // sessions.
        if (app.isDispatchThread) {
            stopRunnable.run()
        } else {
            app.invokeAndWait(stopRunnable)
        }
    }

}
