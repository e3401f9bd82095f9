/*
 * Console helpers check their flag, find the session's console view, make sure the message ends in
 * a newline and print it on the dispatch thread, directly if already there and otherwise through
 * invokeLater; the stdout helpers only check their flag before println.
 */
@file:JvmName("OhosKmpPluginDebugKt")

package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager

/**
 * Debug-console lines when [OhosKmpPluginDebug.isEnabled].
 */
fun printPluginDebugConsole(
    process: LLDBDebugProcess,
    message: String,
    contentType: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT
) {
    if (!OhosKmpPluginDebug.isEnabled()) return
    // With no console view, the message is dropped.
    val cv = process.debugSession.consoleView ?: return
    // A newline is added only when missing, so each message prints as one line.
    val line = if (message.endsWith("\n")) message else "$message\n"
    val print = Runnable { cv.print(line, contentType) }
    val app = ApplicationManager.getApplication()
    // Console printing happens on the dispatch thread; calls made off it are queued.
    if (app.isDispatchThread) {
        print.run()
    } else {
        app.invokeLater(print)
    }
}

/**
 * Debug-console lines for **Variables tree** perf-only toggle ([OhosKmpVariablesPerf]).
 */
fun printVariablesPerfConsole(
    process: LLDBDebugProcess,
    message: String,
    contentType: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT
) {
    // This is gated by the variables perf flag alone, independent of OhosKmpPluginDebug.
    if (!OhosKmpVariablesPerf.isEnabled()) return
    val cv = process.debugSession.consoleView ?: return
    val line = if (message.endsWith("\n")) message else "$message\n"
    val print = Runnable { cv.print(line, contentType) }
    val app = ApplicationManager.getApplication()
    if (app.isDispatchThread) {
        print.run()
    } else {
        app.invokeLater(print)
    }
}

/**
 * Optional **stdout** plugin logs; same enable rules as [printPluginDebugConsole].
 */
fun pluginDbgPrintln(message: String) {
    if (!OhosKmpPluginDebug.isEnabled()) return
    println(message)
}

/**
 * **`[StepTiming]`** stdout lines only; independent of [OhosKmpPluginDebug]. See [OhosKmpStepTiming].
 */
fun stepDbgPrintln(message: String) {
    // This is gated by the step timing flag alone.
    if (!OhosKmpStepTiming.isEnabled()) return
    println(message)
}
