/*
 * Writes debug-pipeline lines to a session's console on the EDT. Any HiLog line containing the
 * marker constant passes DebugHilogMirrorFilter.allow in every scope.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.xdebugger.XDebugSession
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncConsole

const val HARMONY_DEBUG_PIPELINE_MARKER = "[Harmony-Debug-Pipeline]"

/**
 * 在会话级 Debug Console 中打印调试管线日志（非 EDT 时转到 EDT 执行，打印异常被忽略）。
 */
fun printHarmonyDebugPipelineLine(
    session: XDebugSession,
    message: String,
    contentType: ConsoleViewContentType = ConsoleViewContentType.SYSTEM_OUTPUT,
) {
    // A session without a console drops the line.
    val console = session.consoleView ?: return
    // Trailing CR/LF characters are trimmed before ANSI stripping, and a newline is appended only
    // if the result lacks one, so each call prints exactly one line.
    val body = OhosSyncConsole.stripAnsiForPlainSwing(message.trimEnd('\n', '\r'))
    val line = if (body.endsWith("\n")) body else "$body\n"
    val app = ApplicationManager.getApplication()
    val r = Runnable {
        runCatching { console.print(line, contentType) }
    }
    if (app.isDispatchThread) r.run() else app.invokeLater(r)
}
