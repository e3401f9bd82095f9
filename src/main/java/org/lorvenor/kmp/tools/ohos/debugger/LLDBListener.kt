/*
 * Receives native LLDB debug events one at a time and turns them into IDE-side effects. Inferior
 * stdout and stderr are flushed to the session console first, and then the event type picks a
 * handler. A stop clears the service wrapper's variable cache and thread selection, converts the
 * native frames into StackFrame values, records stack truncation on the debug process, and
 * delivers the result through onStopped on the EDT. Running, exit and crash events are also posted
 * to the EDT, and exit and crash print a console line before calling onTerminated. The thread-list
 * refresh and the total-frame-count lookup run on pooled threads and do nothing once the engine is
 * stopped.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import org.lorvenor.kmp.tools.ohos.debugger.jni.LLDBNativeWrapper
import org.lorvenor.kmp.tools.ohos.debugger.jni.SpecDebugEvent
import java.util.Locale

/**
 * LLDB 事件监听器 (JNI 模式)
 *
 * 直接处理原生 LLDB 调试事件，并通过回调通知 Debugger 插件
 */
class LLDBListener(
    private val debugProcess: LLDBDebugProcess,
    private val serviceWrapper: LLDBServiceWrapper
) {
    companion object {
        private val LOG: Logger = Logger.getInstance(LLDBListener::class.java)
    }

    /** 停止事件回调 */
    var onStopped: ((threadId: Int, stopReason: String, stackFrames: List<StackFrame>) -> Unit)? = null

    /** 输出事件回调 */
    var onOutput: ((output: String) -> Unit)? = null

    /** 调试会话终止（进程退出/崩溃）时由 [terminateDebugSession] 调用 */
    var onTerminated: (() -> Unit)? = null

    /**
     * 处理 LLDB 调试事件 (Native 回调)
     */
    fun handleEvent(event: SpecDebugEvent) {
        // Console text is flushed before dispatch, so its invokeLater task is queued ahead of any
        // EDT work this event schedules, such as the stop notification or the exit line.
        flushInferiorConsoleText(event)
        // typeStr only feeds the log line below. An unknown code prints as UNKNOWN(n) and is then
        // ignored, because the dispatching when has no else branch.
        val typeStr = when (event.eventType) {
            LLDBNativeWrapper.EVENT_TYPE_STOPPED -> "STOPPED"
            LLDBNativeWrapper.EVENT_TYPE_RUNNING -> "RUNNING"
            LLDBNativeWrapper.EVENT_TYPE_EXITED -> "EXITED"
            LLDBNativeWrapper.EVENT_TYPE_CRASHED -> "CRASHED"
            LLDBNativeWrapper.EVENT_TYPE_OUTPUT -> "OUTPUT"
            else -> "UNKNOWN(${event.eventType})"
        }
        pluginDbgPrintln("[LLDBListener.handleEvent] type=$typeStr stopReason=${event.stopReason} threadId=${event.threadId} bpId=${event.breakpointId}")

        when (event.eventType) {
            LLDBNativeWrapper.EVENT_TYPE_STOPPED -> {
                handleStoppedEvent(event)
            }
            LLDBNativeWrapper.EVENT_TYPE_RUNNING -> {
                pluginDbgPrintln("[LLDBListener] process resumed (EVENT_TYPE_RUNNING). event.threadId=${event.threadId} (expected 0: not filled for process-wide RUNNING; step used engine thread handle separately)")
                // markEngineRunning runs later on the EDT. If it throws, the error is logged
                // instead of escaping that task.
                ApplicationManager.getApplication().invokeLater {
                    try {
                        debugProcess.markEngineRunning()
                    } catch (e: Exception) {
                        LOG.error("markEngineRunning failed", e)
                    }
                }
            }
            LLDBNativeWrapper.EVENT_TYPE_EXITED -> {
                // 会话结束走 terminateDebugSession → onTerminated。
                pluginDbgPrintln("[LLDBListener] process exited")
                terminateDebugSession("Target process exited. Stopping debug session.")
            }
            LLDBNativeWrapper.EVENT_TYPE_CRASHED -> {
                pluginDbgPrintln("[LLDBListener] process crashed!")
                // The crash detail joins the stop reason and the signal name after trimming,
                // dropping blanks and duplicates. For example, reason "SIGSEGV" and signal "
                // SIGSEGV" give just "SIGSEGV", while two nulls or blanks give the message with no
                // parentheses.
                val detail = listOfNotNull(event.stopReason, event.signalName)
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .joinToString(", ")
                val line = if (detail.isNotEmpty()) {
                    "Target process crashed ($detail). Stopping debug session."
                } else {
                    "Target process crashed. Stopping debug session."
                }
                terminateDebugSession(line)
            }
            LLDBNativeWrapper.EVENT_TYPE_OUTPUT -> {
                // OUTPUT text travels in stopReason, and null becomes an empty string. Unlike the
                // other handlers, onOutput is invoked directly on the calling thread.
                val output = event.stopReason ?: ""
                onOutput?.invoke(output)
            }
        }
    }

    /**
     * 将本批 native 侧拉取的 inferior stdout/stderr 写入 session.consoleView。
     */
    private fun flushInferiorConsoleText(event: SpecDebugEvent) {
        val out = event.inferiorStdout ?: ""
        val err = event.inferiorStderr ?: ""
        // Null streams count as empty, and when both are empty no EDT task is scheduled at all.
        if (out.isEmpty() && err.isEmpty()) {
            return
        }
        ApplicationManager.getApplication().invokeLater {
            try {
                // The console view is looked up when the task runs. A session with no console
                // drops the text, and any exception from printing is swallowed.
                val cv = debugProcess.session.consoleView ?: return@invokeLater
                if (out.isNotEmpty()) {
                    cv.print(out, ConsoleViewContentType.NORMAL_OUTPUT)
                }
                if (err.isNotEmpty()) {
                    cv.print(err, ConsoleViewContentType.ERROR_OUTPUT)
                }
            } catch (_: Throwable) {
            }
        }
    }

    private fun terminateDebugSession(consoleLine: String) {
        ApplicationManager.getApplication().invokeLater {
            // The console print has its own try block, so a failure there, or a disposed project,
            // still lets onTerminated run. Exceptions from onTerminated are logged.
            try {
                val sess = debugProcess.session
                if (!sess.project.isDisposed) {
                    sess.consoleView?.print(consoleLine + "\n", ConsoleViewContentType.SYSTEM_OUTPUT)
                }
            } catch (_: Throwable) {
            }
            try {
                onTerminated?.invoke()
            } catch (e: Exception) {
                LOG.error("onTerminated failed", e)
            }
        }
    }

    private fun handleStoppedEvent(event: SpecDebugEvent) {
        val sw = OhosKmpStepTiming.isEnabled()
        // t0 is taken only when step timing is enabled.
        val t0 = if (sw) System.nanoTime() else 0L

        val threadId = event.threadId
        val stopReason = event.stopReason ?: "unknown"
        pluginDbgPrintln("\n========== [LLDBListener.handleStoppedEvent] ==========")
        pluginDbgPrintln("[handleStoppedEvent] threadId=$threadId reason=$stopReason bpId=${event.breakpointId} signal=${event.signalName}")
        pluginDbgPrintln("[LLDBListener.handleStoppedEvent] clearVariablesCache+setCurrentThreadId tid=$threadId reason=$stopReason bpId=${event.breakpointId}")
        // The variable cache belongs to the previous stop, so it is cleared before any state for
        // the new stop is set.
        serviceWrapper.clearVariablesCache()
        // threadId=0 时沿用之前的 currentThreadId。
        if (threadId > 0) {
            serviceWrapper.setCurrentThreadId(threadId)
        } else {
            pluginDbgPrintln("[LLDBListener.handleStoppedEvent] keep previous currentThreadId (incoming tid=0)")
        }

        // 获取调用栈 (直接从事件中获取)
        val jniFrames = event.stackFrames
        pluginDbgPrintln("[handleStoppedEvent] stackFrames=${jniFrames?.size ?: "null"}")
        if (jniFrames.isNullOrEmpty()) {
            pluginDbgPrintln("[handleStoppedEvent] ⚠ STOPPED event has empty stack; reason=$stopReason threadId=$threadId")
        }
        // Only the first three frames are logged, to keep deep stacks from flooding the debug
        // output.
        jniFrames?.take(3)?.forEachIndexed { i, f ->
            val fn = f.functionName ?: "?"
            val fp = f.filePath ?: "?"
            pluginDbgPrintln("[handleStoppedEvent]   frame#$i: $fn at $fp:${f.line} (frameHandle=${f.frameHandle})")
        }
        // Truncation state is written on every stop, including untruncated ones, so values from an
        // earlier stop are replaced.
        debugProcess.setLastStopStackTruncation(event.isStackFramesTruncated, event.totalFrameCount)
        if (event.isStackFramesTruncated) {
            pluginDbgPrintln(
                "[handleStoppedEvent] stack preview truncated: shown=${jniFrames?.size ?: 0} total=${
                    if (event.totalFrameCount > (jniFrames?.size ?: 0)) event.totalFrameCount else "pending"
                }"
            )
            // A truncated stack whose total is unknown (0 or less) gets its total fetched in the
            // background, but only when the thread id is real.
            if (event.totalFrameCount <= 0 && threadId > 0) {
                resolveStopStackTotalFrameCountAsync(threadId)
            }
        }
        val stackFrames = if (!jniFrames.isNullOrEmpty()) {
            // Native frames map one-to-one. A null name becomes "unknown" and a null path becomes
            // an empty string.
            jniFrames.map { f ->
                StackFrame(
                    id = f.frameId,
                    name = f.functionName ?: "unknown",
                    file = f.filePath ?: "",
                    line = f.line,
                    column = f.column
                )
            }
        } else {
            emptyList()
        }

        if (threadId > 0) {
            // The thread handle is updated only for positive ids, with the id widened to Long.
            serviceWrapper.updateCurrentThreadHandle(threadId.toLong())
        }

        ApplicationManager.getApplication().executeOnPooledThread {
            // The engine state is checked when the pooled task actually runs, so a refresh queued
            // before the engine stopped is skipped.
            if (debugProcess.isEngineStopped) return@executeOnPooledThread
            debugProcess.refreshThreadListDebugOutput()
        }

        LOG.info("stack frame count: ${stackFrames.size}")

        if (OhosKmpStepTiming.isEnabled()) {
            // Nanoseconds are converted to milliseconds, so 2,500,000 ns logs as "2.500".
            // Locale.US keeps the decimal point independent of the system locale.
            val ms = (System.nanoTime() - t0) / 1_000_000.0
            stepDbgPrintln(
                "[TIMING][step] handleStoppedEvent total ms=${"%.3f".format(Locale.US, ms)} frames=${stackFrames.size} threads=${debugProcess.getCachedThreadListSize()}"
            )
        }

        // 在 EDT 上通知 Debugger 插件
        ApplicationManager.getApplication().invokeLater {
            try {
                // onStopped runs on the EDT after the tasks this event queued earlier, and any
                // exception it throws is logged.
                onStopped?.invoke(threadId, stopReason, stackFrames)
            } catch (e: Exception) {
                LOG.error("onStopped callback failed", e)
            }
        }
    }

    /**
     * 停止事件由 native 直接上报，无需插件侧 debounce/merge。
     */
    fun resetBreakpointStopHandling() {
        // Only logs, because the native side already reports a single stop per event.
        LOG.info("resetBreakpointStopHandling (no debounce needed in JNI mode)")
    }

    private fun resolveStopStackTotalFrameCountAsync(threadId: Int) {
        ApplicationManager.getApplication().executeOnPooledThread {
            // Readiness and engine state are rechecked on the pooled thread because they may have
            // changed since the task was queued. Only a positive total is stored, so a result of 0
            // or less leaves the recorded count unchanged.
            if (threadId <= 0 || !serviceWrapper.isReady() || debugProcess.isEngineStopped) return@executeOnPooledThread
            val total = serviceWrapper.getThreadNumFrames(threadId.toLong())
            if (total > 0) {
                debugProcess.updateLastStopTotalFrameCount(total)
            }
        }
    }
}
