/*
 * Formats an array of native ThreadInfo records as a banner, one line per thread with its top
 * frame, and the remaining preview frames. Every line goes through emitThreadLog to the plugin
 * debug log, and also to the console as system output when a console is supplied. totalThreadCount
 * lets the caller report more threads than the array holds.
 */
@file:JvmName("LLDBListenerKt")

package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import org.lorvenor.kmp.tools.ohos.debugger.jni.ThreadInfo

/**
 * 从 native 回传结构打印当前线程列表。
 *
 * 说明：
 * - `showAllThreads=false` 时只打前 `previewCount` 条。
 */
fun logLldbThreadList(
    allThreads: Array<ThreadInfo>,
    showAllThreads: Boolean,
    previewCount: Int = LLDBDebugProcess.THREAD_LIST_PREVIEW_COUNT,
    totalThreadCount: Int? = null,
    console: ConsoleView? = null
) {
    val listedCount = allThreads.size
    val threadCount = totalThreadCount ?: listedCount
    val threadsToLog = if (showAllThreads) allThreads.toList() else allThreads.take(previewCount)
    val threadLogSuffix = when {
        showAllThreads -> ""
        // Suppose previewCount is 10 and the list is not expanded. Then 5 listed out of 40 total
        // gives "listing 5 of 40", 40 listed out of 40 gives "listing first 10", and 8 listed out
        // of 8 adds no suffix.
        threadCount > listedCount -> ", listing ${threadsToLog.size} of $threadCount (toggle Show All Threads for full list)"
        threadCount > previewCount -> ", listing first $previewCount (toggle Show All Threads for full list)"
        else -> ""
    }

    emitThreadLog(console, "\n========== [LLDBListener] threads (total=$threadCount$threadLogSuffix) ==========")
    threadsToLog.forEachIndexed { index, t ->
        val current = if (t.isCurrent) " <- current" else ""
        val suspended = if (t.isSuspended) " [suspended]" else ""
        val topFrameDesc = t.topFrame?.let {
            "${it.functionName ?: "?"} at ${it.filePath ?: "?"}:${it.line}"
        } ?: "(no top frame)"
        val frameDepthSuffix = when {
            // With 8 preview frames and a total of 120, this prints "frames=8/120 (truncated)".
            // With a total that is unknown or not larger than 8, it prints "frames=8+
            // (truncated)".
            t.isFramesTruncated -> {
                val shown = t.previewFrames?.size ?: 0
                val total = t.totalFrameCount
                "" +
                    if (total > shown) {
                        " frames=$shown/$total (truncated)"
                    } else {
                        " frames=$shown+ (truncated)"
                    }
            }
            t.totalFrameCount > 0 -> " frames=${t.totalFrameCount}"
            else -> ""
        }
        emitThreadLog(
            console,
            "[Thread #$index] id=${t.threadId} handle=${t.threadHandle} name=\"${t.name ?: ""}\" " +
                "sysTid=${t.systemThreadId} queue=\"${t.queue ?: ""}\" stopReason=\"${t.stopReason ?: ""}\"$suspended$current$frameDepthSuffix"
        )
        emitThreadLog(console, "    topFrame: $topFrameDesc")
        // The first preview frame is dropped and the rest are numbered from 1, so preview#1 is the
        // second entry. A list with one entry or none prints nothing here.
        t.previewFrames?.takeIf { it.size > 1 }?.drop(1)?.forEachIndexed { fi, f ->
            val i = fi + 1
            emitThreadLog(console, "    preview#$i: ${f.functionName ?: "?"} at ${f.filePath ?: "?"}:${f.line}")
        }
    }
    emitThreadLog(console, "==========================================================\n")
}

/**
 * 同时写入插件调试日志与控制台（如有）。
 */
private fun emitThreadLog(console: ConsoleView?, line: String) {
    pluginDbgPrintln(line)
    if (console != null) {
        // A newline is appended only when the line lacks one, so the closing banner, which already
        // ends in "\n", does not get two.
        val withNewline = if (line.endsWith("\n")) line else "$line\n"
        console.print(withNewline, ConsoleViewContentType.SYSTEM_OUTPUT)
    }
}
