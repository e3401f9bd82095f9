/*
 * Drives an IDE debug session for a native process on a device through LLDBServiceWrapper and
 * turns LLDB stops into IDE suspends. Startup runs sessionInitialized, then startAttachSequence,
 * then configureHarmonyPlatformAndAttach, then script load, breakpoint sync, a continue and the
 * event loop, and each step gives up once stopped is set or the project is disposed. LLDBListener
 * delivers stops to handleStopped, which either auto-continues or caches the stack, reports a
 * LLDBSuspendContext and picks the source or the Disassembly editor. Continue and Step share a
 * pending flag so only one resume is in flight at a time. stop() tears down listeners, editors,
 * the HiLog mirror, port forwards and the wrapper.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Alarm
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XSuspendContext
import org.lorvenor.kmp.tools.ohos.debugger.debugui.LldbVariablesScrollPrefetchSessionListener
import org.lorvenor.kmp.tools.ohos.debugger.disassembly.DisassemblyEditorKeys
import org.lorvenor.kmp.tools.ohos.debugger.disassembly.DisassemblyFileType
import org.lorvenor.kmp.tools.ohos.debugger.jni.ThreadInfo
import org.lorvenor.kmp.tools.ohos.device.HarmonyDevice
import org.lorvenor.kmp.tools.ohos.log.hilog.parser.HiLogParser
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import org.jetbrains.kotlin.idea.debugger.breakpoints.KotlinLineBreakpointType
import java.io.File
import java.lang.reflect.Method
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * LLDB debug process implementation (JNI mode).
 *
 * Extends XDebugProcess and coordinates all LLDB debugging operations through
 * LLDBServiceWrapper.
 */
class LLDBDebugProcess(
    session: XDebugSession,
    private val executablePath: String,
    private val environmentVariables: Map<String, String> = emptyMap(),
    internal val lldbStartupCommands: List<String> = emptyList()
) : XDebugProcess(session) {
    /**
     * Per-class constants and reflection lookups, resolved once when the class loads and shared by
     * every debug process instance.
     */
    companion object {
        private val LOG = Logger.getInstance(LLDBDebugProcess::class.java)

        /** LightVirtualFile is optional in some platform distributions; null if missing. */
        private val LIGHT_VIRTUAL_FILE_CLASS: Class<*>? = try {
            // Looked up by name, so an absent class becomes null instead of failing the whole
            // class; isLightVirtualFile and createDisassemblyTabVirtualFile then take the .idea
            // disk stub path.
            Class.forName("com.intellij.openapi.vfs.LightVirtualFile")
        } catch (_: ClassNotFoundException) {
            null
        }

        /**
         * Enumerated by registerIdeBreakpointListeners and unregisterIdeBreakpointListeners to
         * find the KotlinLineBreakpointType instances whose change events are forwarded to
         * breakpointHandler.
         */
        private val XDEBUG_BREAKPOINT_TYPE_EP =
            ExtensionPointName.create<XBreakpointType<*, *>>("com.intellij.xdebugger.breakpointType")

        /**
         * looksLikeRunawayRecursion returns false unless the stack has at least this many frames
         * both before and after dropping runtime-glue frames, so shallow stacks are never tested
         * for a repeat run.
         */
        private const val RECURSION_MIN_NON_RUNTIME_FRAMES: Int = 14
        /**
         * Length of the longest run of identical consecutive non-glue frames needed to treat a
         * stop as runaway recursion: 31 repeats of the same function, file and line keep the
         * session alive, and 32 stop it.
         */
        private const val RECURSION_CONSECUTIVE_IDENTICAL_FRAMES: Int = 32

        /**
         * Delay between Please wait ticks. Both the first tick after
         * startPleaseWaitConsoleAnimation and each rescheduled tick use it, so the dots change
         * every 400 ms.
         */
        private const val PLEASE_WAIT_DOT_INTERVAL_MS = 400L
        /**
         * Each Please wait line is padded to this width, so every tick prints the same number of
         * characters after its leading carriage return and a shorter line does not leave text from
         * the previous one.
         */
        private const val PLEASE_WAIT_LINE_PAD = 48
        /**
         * Width of the dot cell. The initial line prints three spaces here, so it is as wide as
         * the ".  ", ".. " and "..." frames that the animator prints later.
         */
        private const val PLEASE_WAIT_DOTS_FIELD_WIDTH = 3

        /**
         * Cap passed to getThreadListPreview while the Show All Threads toggle is off; the
         * toggle's description also quotes it.
         */
        const val THREAD_LIST_PREVIEW_COUNT: Int = 3

        /** `positionReached(suspendContext, attract)` when the platform provides it; null otherwise. */
        private val positionReachedAttractMethod: Method? = runCatching {
            // getMethod needs the primitive boolean class for the second parameter. When the
            // platform has no such overload it throws, and runCatching turns that into null so
            // positionReachedNotifySuspend uses the single-argument call.
            XDebugSession::class.java.getMethod(
                "positionReached",
                XSuspendContext::class.java,
                java.lang.Boolean.TYPE
            )
        }.getOrNull()
    }

    /**
     * Property initializers run in declaration order, so the wrapper must exist before listener,
     * which init then attaches to it. The wrapper is built with this process so it can call back
     * into it.
     */
    val serviceWrapper = LLDBServiceWrapper(this)
    /**
     * Receives LLDB events from the wrapper. init routes its onStopped, onOutput and onTerminated
     * callbacks into handleStopped, the IDE log and endRunLikeToolbarStopIfNeededThenStopSession.
     */
    private val listener = LLDBListener(this, serviceWrapper)
    /**
     * Maps IDE line breakpoints to LLDB. handleStoppedImpl asks it for the breakpoint and
     * condition at the top frame, and the attach chain asks it to sync every project breakpoint
     * before the first continue.
     */
    val breakpointHandler = LLDBBreakpointHandler(this)
    
    /**
     * The only handler returned by getBreakpointHandlers, so the platform routes its breakpoints
     * through it; it is built on top of breakpointHandler.
     */
    private val kotlinBreakpointHandler = LLDBKotlinBreakpointHandler(this, breakpointHandler)
    /**
     * Added to every KotlinLineBreakpointType when the process starts and removed in stop's
     * cleanup. It passes each changed IDE breakpoint straight to
     * breakpointHandler.onIdeBreakpointChanged.
     */
    private val lineBreakpointIdeListener = object : XBreakpointListener<XLineBreakpoint<XBreakpointProperties<*>>> {
        override fun breakpointChanged(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
            breakpointHandler.onIdeBreakpointChanged(breakpoint)
        }
    }
    /**
     * Turns LLDB file paths and lines into IDE source positions for resolveTopFrameIdeSource and
     * frameHasMappableIdeSource.
     */
    val positionMapper = LLDBPositionMapper(session.project)
    /**
     * Both this listener and the scroll prefetch listener are registered on the session in init.
     */
    private val executionGutterHighlighter = LLDBExecutionGutterHighlighter(session)
    private val variablesScrollPrefetchListener = LldbVariablesScrollPrefetchSessionListener(session)

    /**
     * A thread counts as suspended when its key is present; the Boolean value is never read.
     * isolateSuspended adds a key, isolateResumed removes one and markEngineRunning clears all of
     * them. isThreadSuspended gates every Continue and Step, so a thread missing here makes those
     * actions do nothing.
     */
    private val suspendedThreads = ConcurrentHashMap<Int, Boolean>()

    /** True after the first stop has been reported (console message, LLDB tab, Frames tab). */
    @Volatile
    private var firstStopNotified = false

    /**
     * Set once by stop() and never cleared. Every pooled-thread and invokeLater continuation
     * checks it, so work queued before the user pressed Stop does nothing afterwards.
     */
    @Volatile
    private var stopped = false

    /**
     * Public accessor for the inherited session, for collaborators outside XDebugProcess.
     */
    val debugSession: XDebugSession
        get() = session

    /** Debugger editors tab "LLDB" when available; null → plain Console only (still works). */
    private var lldbTerminalView: LLDBTerminalView? = null
    /**
     * Created by prepareDisassemblyEditorTab and dropped in stop's cleanup. handleStoppedImpl,
     * recoverStoppedStackFromThread and showBreakpointHit tell it about each reported stop and
     * whether the disassembly editor is preferred.
     */
    private var lldbDisassemblyView: LLDBDisassemblyView? = null
    /** Shared editor file for the Disassembly tab (UI opens it once, not per stop). */
    private var disassemblyEditorFile: VirtualFile? = null
    /**
     * True after the user clicks the Disassembly editor tab while it is already the visible editor.
     * Only then may stepping use instruction-level (disassembly) mode. Opening via positionReached must not set this.
     */
    @Volatile
    private var disassemblyEditorUserPinned = false

    /** True only while [openFile] runs from LLDB stop/prefer focus — not from [onDisassemblyEditorUserSelected]. */
    @Volatile
    private var disassemblyEditorProgrammaticFocus = false

    /**
     * Bumped by focusDisassemblyEditor, dismissAutoDisassemblyEditorIfNeeded and stop. Each queued
     * focus runnable captures the value and does nothing if it has changed, so only the latest
     * stop's request opens the editor.
     */
    @Volatile
    private var disassemblyFocusGeneration = 0
    /**
     * Both alarms run on the Swing thread and are disposed when the debug process stops.
     */
    private val pleaseWaitAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, session.project)
    /**
     * Drives registerLLDBTerminalTab retries; stop cancels and disposes it together with
     * pleaseWaitAlarm.
     */
    private val lldbTabRegisterAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, session.project)
    @Volatile
    private var pleaseWaitAnimationActive = false
    /**
     * Advanced with a post-increment on every tick, so the first tick prints ".  " and the fourth
     * starts the cycle again. Each start resets it to 0.
     */
    private var pleaseWaitDotPhase = 0       // 0,1,2 → cycle .  .. ...
    @Volatile
    private var lldbTerminalTabRegistered = false
    /**
     * Counts scheduled tab-registration retries. A successful registration resets it to 0, and
     * scheduleLLDBTerminalTabRegistrationRetry caps it at 20.
     */
    private var lldbTabRegisterRetryCount = 0
    /**
     * The hdc hilog child process and its reader thread. startDebugConsoleHilogMirror replaces
     * them, and stopDebugConsoleHilogMirror destroys, interrupts and nulls both.
     */
    @Volatile
    private var debugHilogMirrorProcess: Process? = null
    private var debugHilogMirrorThread: Thread? = null
    /**
     * Wall-clock start of the current animation, used for the elapsed seconds shown in each tick.
     */
    private var pleaseWaitStartMillis = 0L

    /**
     * User Stop may run while startup is still in progress — do not continue attach.
     */
    private fun attachStartupAborted(): Boolean = stopped || session.project.isDisposed

    /**
     * Self-rescheduling tick: it prints one padded line, then queues itself again on
     * pleaseWaitAlarm while the animation is active. With the start at t=0, the ticks at 400, 800
     * and 1200 ms print ".  ", ".. " and "..." with (0s), (0s) and (1s).
     */
    private val pleaseWaitAnimator = object : Runnable {
        override fun run() {
            // stopPleaseWaitConsoleAnimation, stop() and project disposal all end the chain here,
            // even when a tick was already queued.
            if (!pleaseWaitAnimationActive || stopped || session.project.isDisposed) {
                return
            }
            // Without a console there is nothing to draw, so the animation is switched off rather
            // than rescheduled.
            val cv = session.consoleView ?: run {
                stopPleaseWaitConsoleAnimation()
                return
            }
            val dots = when (pleaseWaitDotPhase++ % 3) {
                0 -> ".  "
                1 -> ".. "
                else -> "..."
            }
            // Integer division truncates, so 1999 ms shows 1s. coerceAtLeast keeps the count at 0
            // if the clock moved backwards.
            val elapsedSec = ((System.currentTimeMillis() - pleaseWaitStartMillis) / 1000L).toInt()
                .coerceAtLeast(0)
            val line = "\rPlease wait$dots (${elapsedSec}s)"
            // Print errors are swallowed, so a failing console never breaks the tick chain or the
            // attach flow running beside it.
            try {
                cv.print(
                    line.padEnd(PLEASE_WAIT_LINE_PAD),
                    ConsoleViewContentType.SYSTEM_OUTPUT
                )
            } catch (_: Throwable) {
            }
            // The flags are read again after printing because another thread may have stopped the
            // animation meanwhile. Only then is the next tick queued.
            if (pleaseWaitAnimationActive && !stopped && !session.project.isDisposed) {
                pleaseWaitAlarm.addRequest(this, PLEASE_WAIT_DOT_INTERVAL_MS)
            }
        }
    }

    /**
     * Thread of the last reported stop.
     */
    @Volatile
    private var lastSuspendedThreadId: Int? = null

    /**
     * Frames of the last reported stop. Only rememberSuspendedStack writes it, and a successful
     * resume or stop clears it. loadFullStackIfTruncatedAsync compares its object identity to
     * notice a newer stop.
     */
    @Volatile
    internal var lastSuspendedStackFrames: List<StackFrame>? = null
        private set

    /**
     * IDE source position for the top frame of the last stop (hit breakpoint position or mapped top frame).
     */
    @Volatile
    private var lastTopFrameIdeSourceOverride: XSourcePosition? = null

    /**
     * When true (default), library and external frames are hidden in the frames list (display only).
     */
    @Volatile
    private var hideLibraryExternalFrames: Boolean = true

    /**
     * When off (default), debug-output thread lists are capped to [THREAD_LIST_PREVIEW_COUNT].
     */
    @Volatile
    private var showAllThreadsInList: Boolean = false

    internal fun isHideLibraryExternalFrames(): Boolean = hideLibraryExternalFrames

    /**
     * Only stores the flag. The toolbar toggle follows it with requestFramesListRefresh so the
     * frames list is rebuilt.
     */
    internal fun setHideLibraryExternalFrames(value: Boolean) {
        hideLibraryExternalFrames = value
    }

    internal fun isShowAllThreadsInList(): Boolean = showAllThreadsInList

    /**
     * Only stores the flag; fetchThreadListForDebugOutput reads it on the next
     * refreshThreadListDebugOutput.
     */
    internal fun setShowAllThreadsInList(value: Boolean) {
        showAllThreadsInList = value
    }

    /** Full thread list from last stop (or last show-all fetch), for toolbar list length only. */
    @Volatile
    private var lastStoppedAllThreads: Array<ThreadInfo>? = null

    /**
     * True when the last stop reported only a preview of the stack. It is cleared when a lazily
     * loaded full stack replaces the preview.
     */
    @Volatile
    private var lastStopStackTruncated: Boolean = false

    /**
     * Total frame count reported for the last stop, shown by formatStopStackPreviewLabel; 0 means
     * unknown.
     */
    @Volatile
    internal var lastStopTotalFrameCount: Int = 0
        private set

    /**
     * Guards fullStackLoadInFlight, fullStackLoadWaiters and fullStackLoadGeneration together.
     */
    private val fullStackLoadLock = Any()
    /**
     * Incremented for every new stop's truncation state. A lazy load compares its captured value
     * with this on the EDT and drops its result when they differ.
     */
    private var fullStackLoadGeneration = 0
    /**
     * True from the moment one caller starts a full-stack fetch until finishFullStackLoad or a new
     * stop resets it. Later callers only join fullStackLoadWaiters.
     */
    @Volatile
    private var fullStackLoadInFlight = false
    private val fullStackLoadWaiters = mutableListOf<(List<StackFrame>?) -> Unit>()

    /**
     * Kept only for getCachedThreadListSize; null means no list has been fetched yet, which reads
     * as size 0.
     */
    internal fun rememberStoppedAllThreads(threads: Array<ThreadInfo>?) {
        lastStoppedAllThreads = threads
    }

    internal fun getCachedThreadListSize(): Int = lastStoppedAllThreads?.size ?: 0

    /**
     * Called for each stop before its frames are shown. The generation, the in-flight flag and the
     * waiters are reset under one lock, so a fetch still running for the previous stop cannot
     * deliver to anyone, and its pending callbacks are discarded without being called.
     */
    internal fun setLastStopStackTruncation(truncated: Boolean, totalFrameCount: Int) {
        lastStopStackTruncated = truncated
        lastStopTotalFrameCount = totalFrameCount
        synchronized(fullStackLoadLock) {
            fullStackLoadGeneration++
            fullStackLoadInFlight = false
            fullStackLoadWaiters.clear()
        }
    }

    internal fun isLastStopStackTruncated(): Boolean = lastStopStackTruncated

    /**
     * Zero or negative counts are ignored, so an update that carries no information keeps the
     * previously known total.
     */
    internal fun updateLastStopTotalFrameCount(totalFrameCount: Int) {
        if (totalFrameCount > 0) {
            lastStopTotalFrameCount = totalFrameCount
        }
    }

    /** Frames tab [shown] / Kotlin [total] when truncated, or [shown]+ if total unknown. */
    internal fun formatStopStackPreviewLabel(shown: Int): String {
        // Examples: not truncated with 20 shown gives "20"; truncated with 150 known gives
        // "20/150"; truncated with a total of 0, or one not above 20, gives "20+".
        if (!lastStopStackTruncated) return shown.toString()
        val total = lastStopTotalFrameCount
        return if (total > shown) "$shown/$total" else "$shown+"
    }

    /**
     * Loads the full stack for operations that use a frame index (eval, variables).
     * Invokes the callback with the cached frames when the stop was not truncated.
     */
    internal fun loadFullStackIfTruncatedAsync(callback: (List<StackFrame>?) -> Unit) {
        // When not truncated, the callback runs at once on the caller's thread with the cached
        // frames, which may be null when nothing is suspended.
        if (!lastStopStackTruncated) {
            callback(lastSuspendedStackFrames)
            return
        }
        // The thread id and the preview list are captured now. The preview reference is later
        // compared by identity to detect that another stop replaced it during the fetch.
        val tid = lastSuspendedThreadId
        val previewAtStart = lastSuspendedStackFrames
        // Without a positive thread id there is nothing to fetch, so the caller gets the preview
        // frames directly.
        if (tid == null || tid <= 0) {
            callback(lastSuspendedStackFrames)
            return
        }
        var startLoad = false
        var loadGeneration = 0
        // Each caller queues its callback. Only the first caller, when no fetch is running,
        // records the current generation and starts the fetch, so concurrent callers share a
        // single getStackTrace and all receive the same result.
        synchronized(fullStackLoadLock) {
            fullStackLoadWaiters.add(callback)
            if (!fullStackLoadInFlight) {
                fullStackLoadInFlight = true
                startLoad = true
                loadGeneration = fullStackLoadGeneration
            }
        }
        if (!startLoad) return
        // The fetch runs on a pooled thread. If the session ended before it starts, the waiting
        // callbacks receive null.
        ApplicationManager.getApplication().executeOnPooledThread {
            if (stopped || session.project.isDisposed) {
                finishFullStackLoad(null)
                return@executeOnPooledThread
            }
            // An empty full stack gives the waiters the current preview instead of replacing it.
            serviceWrapper.getStackTrace(tid) { full ->
                if (full.isEmpty()) {
                    finishFullStackLoad(lastSuspendedStackFrames)
                    return@getStackTrace
                }
                // The cached stack fields are updated on the EDT, the same thread that reports
                // stops to the session.
                ApplicationManager.getApplication().invokeLater {
                    if (stopped || session.project.isDisposed) {
                        finishFullStackLoad(null)
                        return@invokeLater
                    }
                    // A changed generation means a new stop has already reset the waiter list and
                    // the in-flight flag, so this result is dropped without calling anyone.
                    val staleLoad = synchronized(fullStackLoadLock) { loadGeneration != fullStackLoadGeneration }
                    if (staleLoad) return@invokeLater
                    val previewLen = lastSuspendedStackFrames?.size ?: 0
                    // The cache is replaced only when the fetch added frames and the cache still
                    // holds the exact list seen at the start. Example: a 20-frame preview and a
                    // 150-frame full stack store the 150 frames under the same thread and IDE
                    // source and clear the truncation flag; a full stack of 20 frames leaves the
                    // cache as it is.
                    if (full.size > previewLen && lastSuspendedStackFrames === previewAtStart) {
                        rememberSuspendedStack(tid, full, lastTopFrameIdeSourceOverride)
                        lastStopStackTruncated = false
                        pluginDbgPrintln(
                            "[loadFullStack] lazy frames=${full.size} (preview was $previewLen)"
                        )
                    }
                    // Waiters get whatever is cached now: the full stack when it was stored, the
                    // preview otherwise.
                    finishFullStackLoad(lastSuspendedStackFrames)
                }
            }
        }
    }

    /**
     * Copies and clears the waiters under the lock, then calls them outside it on whatever thread
     * completes the load, so callbacks that start another load never run while the lock is held.
     */
    private fun finishFullStackLoad(result: List<StackFrame>?) {
        val waiters: List<(List<StackFrame>?) -> Unit>
        synchronized(fullStackLoadLock) {
            fullStackLoadInFlight = false
            waiters = fullStackLoadWaiters.toList()
            fullStackLoadWaiters.clear()
        }
        for (cb in waiters) {
            cb(result)
        }
    }

    /**
     * With Show All Threads on, this returns the full list from LLDB; with it off, at most
     * THREAD_LIST_PREVIEW_COUNT threads through the preview call.
     */
    private fun fetchThreadListForDebugOutput(): Array<ThreadInfo> =
        (if (showAllThreadsInList) serviceWrapper.getThreadList()
        else serviceWrapper.getThreadListPreview(THREAD_LIST_PREVIEW_COUNT)).toTypedArray()

    /** Notify IDE of suspend; uses the two-argument overload with [attract] when available, else the single-argument one. */
    private fun positionReachedNotifySuspend(context: XSuspendContext, attract: Boolean = true) {
        // When the two-argument overload exists, it is called reflectively and a successful call
        // returns from the function. If that call throws, the failure is logged and the
        // single-argument positionReached is used. Without the overload, the elvis branch calls
        // the single-argument form directly.
        positionReachedAttractMethod?.let { m ->
            runCatching { m.invoke(session, context, attract) }
                .onFailure { e ->
                    LOG.warn("positionReached(suspendContext, ${attract}) failed, using single-arg", e)
                    session.positionReached(context)
                }
                .onSuccess { return }
        } ?: session.positionReached(context)
    }

    private fun startPleaseWaitConsoleAnimation() {
        // No console means no animation at all. The flag stays false, so
        // stopPleaseWaitConsoleAnimation does nothing later.
        val cv = session.consoleView ?: return
        pleaseWaitAnimationActive = true
        pleaseWaitDotPhase = 0
        pleaseWaitStartMillis = System.currentTimeMillis()
        // Cancelling first keeps a single tick chain even when the animation is started twice.
        pleaseWaitAlarm.cancelAllRequests()
        try {
            // The first frame has three spaces where the dots go, matching
            // PLEASE_WAIT_DOTS_FIELD_WIDTH, and always shows (0s).
            val initial = "\rPlease wait${" ".repeat(PLEASE_WAIT_DOTS_FIELD_WIDTH)} (0s)"
            cv.print(initial.padEnd(PLEASE_WAIT_LINE_PAD), ConsoleViewContentType.SYSTEM_OUTPUT)
        } catch (_: Throwable) {
        }
        pleaseWaitAlarm.addRequest(pleaseWaitAnimator, PLEASE_WAIT_DOT_INTERVAL_MS)
    }

    private fun stopPleaseWaitConsoleAnimation() {
        // Only the call that turns the animation off cancels ticks and prints the closing newline,
        // so the next console output starts on a fresh line and repeated calls do nothing.
        if (!pleaseWaitAnimationActive) {
            return
        }
        pleaseWaitAnimationActive = false
        pleaseWaitAlarm.cancelAllRequests()
        try {
            session.consoleView?.print("\n", ConsoleViewContentType.SYSTEM_OUTPUT)
        } catch (_: Throwable) {
        }
    }

    private fun registerIdeBreakpointListeners() {
        val bm = XDebuggerManager.getInstance(session.project).breakpointManager
        // Only KotlinLineBreakpointType extensions get the change listener; this process does not
        // watch other breakpoint types.
        XDEBUG_BREAKPOINT_TYPE_EP.extensionList.forEach { bp ->
            if (bp is KotlinLineBreakpointType) {
                bm.addBreakpointListener(bp, lineBreakpointIdeListener)
            }
        }
    }

    private fun unregisterIdeBreakpointListeners() {
        // With the project disposed, listener removal is skipped entirely.
        if (session.project.isDisposed) {
            return
        }
        val bm = XDebuggerManager.getInstance(session.project).breakpointManager
        XDEBUG_BREAKPOINT_TYPE_EP.extensionList.forEach { bp ->
            if (bp is KotlinLineBreakpointType) {
                bm.removeBreakpointListener(bp, lineBreakpointIdeListener)
            }
        }
    }

    /** Like IDEA toolbar Stop: destroy the Run console process handler, then stop the session. */
    private fun endRunLikeToolbarStopIfNeededThenStopSession() {
        try {
            // processHandler comes from XDebugProcess. The process is destroyed only if it is
            // still running, and any failure is logged so session.stop() is always reached.
            processHandler?.let { h ->
                if (!h.isProcessTerminated) {
                    h.destroyProcess()
                }
            }
        } catch (e: Throwable) {
            LOG.warn("endRunLikeToolbarStopIfNeededThenStopSession: ${e.message}")
        }
        session.stop()
    }

    /**
     * Thread, frames and top-frame IDE source are always written together, so readers never pair
     * one stop's frames with another stop's thread.
     */
    private fun rememberSuspendedStack(
        threadId: Int,
        stackFrames: List<StackFrame>,
        topFrameIdeSource: XSourcePosition? = null
    ) {
        lastSuspendedThreadId = threadId
        lastSuspendedStackFrames = stackFrames
        lastTopFrameIdeSourceOverride = topFrameIdeSource
    }

    private fun clearSuspendedStackCache() {
        lastSuspendedThreadId = null
        lastSuspendedStackFrames = null
        lastTopFrameIdeSourceOverride = null
    }

    /**
     * Created by startWebSocketDebugger in debug mode only; stop's cleanup closes and clears it.
     */
    private var webSocketClient: WebSocketDebugClient? = null

    /**
     * Set through setDebugModeContext. When present, it suppresses the refresh prompt after
     * attach, triggers executeDebugModePostContinueSteps after the first continue, and supplies
     * the bundle that cleanupDeviceProcesses force-stops.
     */
    private var debugModeContext: DebugModeContext? = null

    /**
     * When the IDE is no longer stopped at a breakpoint but the LLDB thread is still suspended,
     * pressing Continue / step again must not send duplicate resume/step JNI calls (those often
     * crash lldb-server on the device).
     */
    private val userContinueOrStepLock = Any()
    /**
     * Guarded by userContinueOrStepLock. tryBeginUserContinueOrStep sets it; the next
     * handleStoppedImpl, a failed resume or stop() clears it.
     */
    private var userContinueOrStepPending = false

    /** Returns true only for the first concurrent caller; must be paired with [clearUserContinueOrStepPending] if resume fails. */
    private fun tryBeginUserContinueOrStep(): Boolean {
        // Refusal reasons, checked in this order: the process is stopped, another Continue/Step is
        // still pending, there is no current thread id, or that thread is not marked suspended.
        // The pending flag is set only when all of them pass.
        synchronized(userContinueOrStepLock) {
            if (stopped) return false
            if (userContinueOrStepPending) {
                pluginDbgPrintln("[execution] skip duplicate Continue/Step (previous JNI not finished)")
                return false
            }
            val tid = getCurrentThreadId() ?: return false
            if (!isThreadSuspended(tid)) return false
            userContinueOrStepPending = true
            return true
        }
    }

    private fun clearUserContinueOrStepPending() {
        synchronized(userContinueOrStepLock) {
            userContinueOrStepPending = false
        }
    }

    /** After a failed resume, re-show the last suspend UI so Frames/Variables match the still-stopped inferior. */
    private fun restoreIdePauseAfterFailedContinueOrStep(threadId: Int) {
        // Runs on the EDT. The thread is marked suspended again so the next Continue or Step
        // passes isThreadSuspended. Then the cached context is re-reported, or the views are only
        // rebuilt when no frames are cached.
        val restore = Runnable {
            if (stopped || session.project.isDisposed) return@Runnable
            isolateSuspended(threadId)
            val frames = lastSuspendedStackFrames
            // The cached thread id from the last stop wins over the argument, which is used only
            // when the cache is empty.
            val tid = lastSuspendedThreadId ?: threadId
            if (frames != null && frames.isNotEmpty()) {
                try {
                    session.positionReached(
                        LLDBSuspendContext(this, tid, frames, lastTopFrameIdeSourceOverride)
                    )
                } catch (e: Exception) {
                    LOG.warn("restoreIdePauseAfterFailedContinueOrStep: ${e.message}")
                }
            } else {
                try {
                    session.rebuildViews()
                } catch (_: Throwable) {
                }
            }
        }
        val app = ApplicationManager.getApplication()
        // Runs inline when already on the EDT and is queued there otherwise.
        if (app.isDispatchThread) restore.run() else app.invokeLater(restore)
    }

    /** Re-shows the frames list (e.g. after the frame filter toggle); loads the full stack first when truncated. */
    fun requestFramesListRefresh() {
        // Same gate as the toolbar actions: a stopped process, a wrapper that is not ready or no
        // suspended stop leaves nothing to redraw.
        if (stopped || session.project.isDisposed || !isSuspendToolbarActionsEnabled()) return
        if (lastStopStackTruncated) {
            // The callback's frames argument is ignored. refreshFramesListAfterFullStackReady
            // reads the cache, which the loader may have replaced with the full stack.
            loadFullStackIfTruncatedAsync {
                ApplicationManager.getApplication().invokeLater {
                    refreshFramesListAfterFullStackReady()
                }
            }
            return
        }
        refreshFramesListAfterFullStackReady()
    }

    /**
     * Rebuilds the session views and then re-reports the cached stop, so the frames list is drawn
     * again with the current filter. It returns silently when no thread or frames are cached.
     */
    private fun refreshFramesListAfterFullStackReady() {
        if (stopped || session.project.isDisposed || !isSuspendToolbarActionsEnabled()) return
        val tid = lastSuspendedThreadId ?: return
        val frames = lastSuspendedStackFrames ?: return
        if (frames.isEmpty()) return
        try {
            session.rebuildViews()
        } catch (_: Throwable) {
        }
        try {
            session.positionReached(
                LLDBSuspendContext(this, tid, frames, lastTopFrameIdeSourceOverride)
            )
        } catch (e: Throwable) {
            LOG.warn("requestFramesListRefresh: ${e.message}")
        }
    }

    init {
        serviceWrapper.listener = listener
        // Routes each LLDB stop event, with its thread id, reason and frames, into handleStopped.
        listener.onStopped = { threadId, reason, stackFrames ->
            handleStopped(threadId, reason, stackFrames)
        }
        // LLDB output goes only to the IDE log, not to the Debugger console.
        listener.onOutput = { output ->
            LOG.info("[LLDB output] $output")
        }
        // Termination from LLDB ends the run the same way as the toolbar Stop: the run process is
        // destroyed and the session stopped.
        listener.onTerminated = {
            endRunLikeToolbarStopIfNeededThenStopSession()
        }

        session.addSessionListener(executionGutterHighlighter)
        session.addSessionListener(variablesScrollPrefetchListener)
        // Breakpoint change listeners stay registered for the life of the process; stop's cleanup
        // removes them.
        registerIdeBreakpointListeners()

        LOG.info("LLDBDebugProcess initialized (JNI mode)")
    }

    /** True when [stop] / listener termination ran; used to ignore stale async stops. */
    internal val isEngineStopped: Boolean get() = stopped

    /**
     * Frames / Variables / Threads toolbar UI: session is suspended, or IDE thread list and
     * cached [lastSuspendedThreadId] still match the stop (avoids flicker between callbacks).
     */
    internal fun isSuspendToolbarActionsEnabled(): Boolean {
        // Trace: stopped or a wrapper that is not ready gives false; a suspended session gives
        // true; otherwise the result is true only while a thread id and a non-empty frame list
        // from the last stop are still cached. A successful resume clears that cache, which turns
        // the actions off.
        if (stopped || !serviceWrapper.isReady()) return false
        if (session.isSuspended) return true
        lastSuspendedThreadId ?: return false
        return !lastSuspendedStackFrames.isNullOrEmpty()
    }

    /**
     * @param includeConsole print the list into Debugger Console (skip for passive accent sync).
     */
    internal fun refreshThreadListDebugOutput(includeConsole: Boolean = false) {
        if (!isSuspendToolbarActionsEnabled()) return
        // The thread list is fetched on a pooled thread and printed on the EDT. Suspension is
        // checked again at both points because the user may resume in between.
        ApplicationManager.getApplication().executeOnPooledThread {
            if (!isSuspendToolbarActionsEnabled()) return@executeOnPooledThread
            // An empty list leaves the cached list size and the output untouched.
            val threads = fetchThreadListForDebugOutput()
            if (threads.isEmpty()) return@executeOnPooledThread
            val total = serviceWrapper.getThreadCount()
            rememberStoppedAllThreads(threads)
            // The console is passed only for explicit user toggles; passive refreshes pass null.
            val console = if (includeConsole) session.consoleView else null
            ApplicationManager.getApplication().invokeLater {
                if (!isSuspendToolbarActionsEnabled()) return@invokeLater
                logLldbThreadList(
                    threads,
                    showAllThreadsInList,
                    totalThreadCount = total,
                    console = console
                )
            }
        }
    }

    /**
     * The LLDB tab and the Disassembly editor file are prepared before any stop can arrive. The
     * Please wait animation starts before attach begins, so its line shows while LLDB connects.
     */
    override fun sessionInitialized() {
        registerLLDBTerminalTab()
        prepareDisassemblyEditorTab()
        try {
            session.setPauseActionSupported(true)
        } catch (_: Throwable) {
        }

        // HDC_UTID names the target device in the console line; "unknown" is printed when it is
        // absent.
        val deviceId = environmentVariables["HDC_UTID"] ?: "unknown"
        session.consoleView?.print(
            "Activating Activity for debug on device $deviceId\n",
            ConsoleViewContentType.SYSTEM_OUTPUT
        )
        startPleaseWaitConsoleAnimation()

        LOG.info("sessionInitialized: executablePath=$executablePath")

        // An executable path of "0" defers attach: some other caller must invoke
        // startAttachSequence itself.
        if (executablePath == "0") {
            LOG.info("Deferred start: waiting for external startAttachSequence()")
            return
        }

        ApplicationManager.getApplication().executeOnPooledThread {
            // A short delay comes before attach. The abort check right after it drops the whole
            // sequence when the user has already stopped the session.
            Thread.sleep(50)
            if (attachStartupAborted()) {
                pluginDbgPrintln("[sessionInitialized] attach startup aborted before sequence (user stopped or project disposed)")
                return@executeOnPooledThread
            }
            // Only attach targets are supported; anything else logs an error and stops the
            // session.
            if (executablePath.isAttachMode()) {
                startAttachSequence(executablePath)
            } else {
                LOG.error("Unsupported debug mode: $executablePath")
                session.stop()
            }
        }
    }

    /**
     * Examples: "1234", "attach:1234" and "pid:1234" are attach targets. A dotted name such as
     * "com.example.app" counts when it contains no slash and no file of that name exists.
     * "/data/app/libx.so" does not count.
     */
    private fun String.isAttachMode(): Boolean {
        return this.toIntOrNull() != null ||
                this.startsWith("attach:") ||
                this.startsWith("pid:") ||
                (this.contains(".") && !this.contains("/") && !File(this).exists())
    }

    /**
     * Public so that a deferred start, with executable path "0", can begin attach later. The
     * onConnected hook is set before start so it is in place when the wrapper reports
     * initialization, and it checks for abort again before configuring the platform.
     */
    fun startAttachSequence(processId: String) {
        if (attachStartupAborted()) {
            pluginDbgPrintln("[startAttachSequence] aborted before start (user stopped during startup)")
            return
        }
        LOG.info("=== Starting attach debug sequence (JNI) ===")
        pluginDbgPrintln("[startAttachSequence] target process: $processId")

        serviceWrapper.onConnected = setOnConnected@{
            if (attachStartupAborted()) {
                pluginDbgPrintln("[onConnected] aborted — skip platform/attach (user stopped during LLDB init)")
                return@setOnConnected
            }
            LOG.info("LLDB JNI initialized")
            configureHarmonyPlatformAndAttach(processId)
        }

        serviceWrapper.start(environmentVariables)
    }

    /**
     * Four steps run in order: select platform, connect platform, set the exec search path, then
     * attach, with an abort check between each. A failed select, a failed connect or an unparsable
     * PID stops the session, and each outcome is printed as a pipeline line.
     */
    private fun configureHarmonyPlatformAndAttach(processId: String) {
        if (attachStartupAborted()) {
            pluginDbgPrintln("[configureHarmonyPlatformAndAttach] aborted at entry")
            return
        }
        LOG.info("=== Configure Harmony platform and attach (JNI) ===")
        pluginDbgPrintln("\n========== [Attach] platform setup (JNI) ==========")
        printHarmonyDebugPipelineLine(
            session,
            "[Harmony-Debug-Pipeline] LLDB: JNI platform + attach (4 steps: select → connect → exec path → attach)"
        )

        // Computed before step one. It depends on the project path, the host OS and whether
        // HDC_UTID names an emulator.
        val execSearchPath = getExecSearchPath()

        pluginDbgPrintln("[Attach] [1/4] platform select remote-ohos")
        val selectOk = serviceWrapper.selectPlatform("remote-ohos")
        if (!selectOk) {
            LOG.error("platform select failed")
            pluginDbgPrintln("[Attach] ✗ platform select failed")
            printHarmonyDebugPipelineLine(
                session,
                "[Harmony-Debug-Pipeline] LLDB: [1/4] platform select FAILED",
                ConsoleViewContentType.ERROR_OUTPUT
            )
            session.stop()
            return
        }
        pluginDbgPrintln("[Attach] ✓ platform select OK")
        printHarmonyDebugPipelineLine(
            session,
            "[Harmony-Debug-Pipeline] LLDB: [1/4] platform select OK (remote-ohos)"
        )

        if (attachStartupAborted()) {
            pluginDbgPrintln("[Attach] aborted after platform select")
            return
        }
        pluginDbgPrintln("[Attach] [2/4] platform connect")
        val connectOk = serviceWrapper.connectPlatform("unix-abstract-connect:///lldb-server/platform.sock")
        if (!connectOk) {
            LOG.error("platform connect failed")
            pluginDbgPrintln("[Attach] ✗ platform connect failed")
            printHarmonyDebugPipelineLine(
                session,
                "[Harmony-Debug-Pipeline] LLDB: [2/4] platform connect FAILED (lldb-server unix socket)",
                ConsoleViewContentType.ERROR_OUTPUT
            )
            session.stop()
            return
        }
        pluginDbgPrintln("[Attach] ✓ platform connect OK")
        printHarmonyDebugPipelineLine(
            session,
            "[Harmony-Debug-Pipeline] LLDB: [2/4] platform connect OK (unix-abstract lldb-server)"
        )

        if (attachStartupAborted()) {
            pluginDbgPrintln("[Attach] aborted after platform connect")
            return
        }
        pluginDbgPrintln("[Attach] [3/4] clear + setExecSearchPath: $execSearchPath")
        // Clearing first leaves target.exec-search-paths holding only the path set next, without
        // entries from earlier settings.
        serviceWrapper.handleInterpreterCommand("settings clear target.exec-search-paths")
        serviceWrapper.setExecSearchPath(execSearchPath)
        pluginDbgPrintln("[Attach] ✓ setExecSearchPath done")
        printHarmonyDebugPipelineLine(session, "[Harmony-Debug-Pipeline] LLDB: [3/4] setExecSearchPath OK")

        if (attachStartupAborted()) {
            pluginDbgPrintln("[Attach] aborted after setExecSearchPath")
            return
        }
        // Prefixes are stripped before parsing: "attach: 1234" becomes 1234, while "pid:abc" gives
        // null and stops the session.
        val pid = processId.removePrefix("attach:").removePrefix("pid:").trim().toIntOrNull()
        if (pid == null) {
            LOG.error("Invalid PID: $processId")
            pluginDbgPrintln("[Attach] ✗ invalid PID: $processId")
            printHarmonyDebugPipelineLine(
                session,
                "[Harmony-Debug-Pipeline] LLDB: invalid PID \"$processId\"",
                ConsoleViewContentType.ERROR_OUTPUT
            )
            session.stop()
            return
        }

        pluginDbgPrintln("[Attach] [4/4] attach PID=$pid")
        printHarmonyDebugPipelineLine(
            session,
            "[Harmony-Debug-Pipeline] LLDB: [4/4] attachToProcess(pid=$pid)"
        )
        // The attach result arrives in a callback. Both branches end the Please wait animation
        // before printing, so the attach message starts on its own line.
        serviceWrapper.attachToProcess(pid) { success ->
            if (attachStartupAborted()) {
                pluginDbgPrintln("[Attach] aborted in attach callback — skip script/breakpoints/continue")
                stopPleaseWaitConsoleAnimation()
                return@attachToProcess
            }
            if (success) {
                pluginDbgPrintln("[Attach] ✓ Attach OK")
                if (attachStartupAborted()) {
                    pluginDbgPrintln("[Attach] aborted after attach success — skip script/breakpoints/continue")
                    stopPleaseWaitConsoleAnimation()
                    return@attachToProcess
                }
                stopPleaseWaitConsoleAnimation()
                session.consoleView?.print(
                    "Attached to process $pid\n",
                    ConsoleViewContentType.SYSTEM_OUTPUT
                )
                printHarmonyDebugPipelineLine(
                    session,
                    if (OhosKmpDebugConsoleHilogMirror.isEnabled()) {
                        "[Harmony-Debug-Pipeline] LLDB: attached — load Kotlin/Native script, sync breakpoints, continue, HiLog mirror"
                    } else {
                        "[Harmony-Debug-Pipeline] LLDB: attached — load Kotlin/Native script, sync breakpoints, continue (HiLog mirror disabled)"
                    }
                )
                
                // 仅当为普通调试（无 debugModeContext）时才提示用户手动刷新移动端页面
                if (debugModeContext == null) {
                    session.consoleView?.print(
                        "Please refresh the mobile page\n",
                        ConsoleViewContentType.SYSTEM_OUTPUT
                    )
                }

                // Post-attach steps: load the Kotlin script and user startup commands, sync IDE breakpoints, resume;
                // Debug mode then runs ArkTS port forward + WebSocket.
                serviceWrapper.loadKotlinScriptAndUserStartupThen(lldbStartupCommands) {
                    // The post-attach steps are nested: breakpoint sync starts only after the
                    // script load has finished, and the continue is sent only after the sync, so
                    // every project breakpoint is in LLDB before the target runs again. Each level
                    // re-checks for abort.
                    if (attachStartupAborted()) {
                        pluginDbgPrintln("[Attach] aborted after Kotlin script — skip breakpoint sync / continue / event loop")
                        return@loadKotlinScriptAndUserStartupThen
                    }
                    LOG.info("Kotlin script load finished")
                    breakpointHandler.syncAllBreakpointsFromProject {
                        if (attachStartupAborted()) {
                            pluginDbgPrintln("[Attach] aborted after breakpoint sync — skip continue / event loop")
                            return@syncAllBreakpointsFromProject
                        }
                        LOG.info("Breakpoint sync done, sending continue and starting event loop")
                        pluginDbgPrintln("[Attach] ✓ breakpoint sync done, continue sent")
                        // The continue goes out before the event loop starts. The HiLog mirror and
                        // the debug-mode steps follow only after both.
                        serviceWrapper.resumeThread(1, null)
                        pluginDbgPrintln("[Attach] ✓ continue sent")
                        serviceWrapper.startEventLoop()
                        pluginDbgPrintln("[Attach] ✓ event loop started")
                        // Pause support is re-enabled on the EDT once the target is running,
                        // unless the session has ended meanwhile.
                        ApplicationManager.getApplication().invokeLater {
                            if (stopped || session.project.isDisposed) return@invokeLater
                            try {
                                session.setPauseActionSupported(true)
                            } catch (_: Throwable) {
                            }
                        }
                        startDebugConsoleHilogMirror(pid)
                        // Debug mode continues with the ArkTS port forward and the WebSocket on a
                        // pooled thread; ordinary sessions stop here.
                        if (debugModeContext != null) {
                            executeDebugModePostContinueSteps()
                        }
                    }
                }
            } else {
                LOG.error("Attach failed")
                pluginDbgPrintln("[Attach] ✗ Attach failed")
                // A blank error text from LLDB is replaced by a pointer to the IDE log before
                // printing.
                val err = serviceWrapper.lastAttachErrorMessage().trim().ifBlank {
                    "(see IDE log: Attach failed)"
                }
                stopPleaseWaitConsoleAnimation()
                session.consoleView?.print(
                    "Failed to attach to process $pid: $err\n",
                    ConsoleViewContentType.ERROR_OUTPUT
                )
                session.stop()
            }
        }

        // listener.onStopped handles the flow after attach
    }

    /**
     * Same mapping as Android Studio `hilog -P <pid>` so logs are not filtered out when .ets omits -P.
     */
    private fun startDebugConsoleHilogMirror(pid: Int) {
        // Any previous mirror is torn down first, so at most one hilog process and one reader
        // thread exist per debug process.
        stopDebugConsoleHilogMirror()
        if (!OhosKmpDebugConsoleHilogMirror.isEnabled()) {
            LOG.info(
                "Debug Console HiLog mirror disabled (OhosKmpDebugConsoleHilogMirror: " +
                    "compile flag or -Dohos.kmp.debug.console.hilog.mirror / OHOS_KMP_DEBUG_CONSOLE_HILOG_MIRROR)"
            )
            return
        }
        // HDC_UTID must be non-blank and not "unknown" for hdc to target a device; otherwise no
        // mirror is started.
        val deviceId = environmentVariables["HDC_UTID"]?.trim().orEmpty()
        if (deviceId.isEmpty() || deviceId == "unknown") {
            LOG.info("Debug hilog mirror skipped: no HDC_UTID")
            return
        }
        if (session.project.isDisposed) return
        try {
            val hdcPath = DevEcoPathService.getInstance(session.project).getHdcPath()
            // hdc -t <device> shell hilog -P <pid> streams the device log for the attached pid.
            // stderr is merged, so errors appear in the same stream.
            val cmd = listOf(hdcPath, "-t", deviceId, "shell", "hilog", "-P", pid.toString())
            val proc = ProcessBuilder(cmd).redirectErrorStream(true).start()
            debugHilogMirrorProcess = proc
            // When OHOS_BUNDLE_NAME is set, the parser's pid map ties the attached pid to that
            // bundle and the filter also receives it. mirrorScope is used here only in messages.
            val bundleForParser = environmentVariables["OHOS_BUNDLE_NAME"]?.trim().orEmpty()
            val mirrorScope = DebugHilogMirrorFilter.scopeFromEnv(environmentVariables)
            // Reader thread: each line is parsed, passed through DebugHilogMirrorFilter.allow,
            // reduced to the parsed message (or the raw line if that is blank), given a trailing
            // newline and printed on the EDT. Once the process is stopped or the thread
            // interrupted, return@forEach skips each remaining line; the loop ends when the stream
            // closes. Read errors end the thread silently.
            val th = Thread(
                {
                    val pidMap = mutableMapOf<String, String>()
                    if (bundleForParser.isNotEmpty()) pidMap[pid.toString()] = bundleForParser
                    try {
                        proc.inputStream.bufferedReader().use { reader ->
                            reader.lineSequence().forEach { line ->
                                if (Thread.currentThread().isInterrupted || stopped) return@forEach
                                val entry = HiLogParser.parse(line, pidMap)
                                if (!DebugHilogMirrorFilter.allow(
                                        line,
                                        entry,
                                        bundleForParser.takeIf { it.isNotBlank() },
                                        environmentVariables
                                    )
                                ) {
                                    return@forEach
                                }
                                val body = entry.message.takeIf { it.isNotBlank() }
                                    ?: line.takeIf { it.isNotBlank() }
                                    ?: return@forEach
                                val line2 = body.let { if (it.endsWith("\n")) it else "$it\n" }
                                ApplicationManager.getApplication().invokeLater {
                                    if (stopped || session.project.isDisposed) return@invokeLater
                                    try {
                                        session.consoleView?.print(line2, ConsoleViewContentType.NORMAL_OUTPUT)
                                    } catch (_: Throwable) {
                                    }
                                }
                            }
                        }
                    } catch (_: Throwable) {
                    }
                },
                "OHOS-Debug-HiLog-$pid"
            )
            // Daemon, so a reader still blocked on the stream does not keep the JVM alive.
            th.isDaemon = true
            debugHilogMirrorThread = th
            th.start()
            printHarmonyDebugPipelineLine(
                session,
                "[Harmony-Debug-Pipeline] Debug Console: HiLog mirror active (hilog -P $pid, " +
                    "scope=$mirrorScope); device logs filtered per OHOS_DEBUG_HILOG_SCOPE"
            )
            LOG.info(
                "Debug Console hilog mirror started (pid=$pid, device=$deviceId, scope=$mirrorScope, bundle=${bundleForParser.ifBlank { "-" }})"
            )
            // Scopes other than FULL log an extra hint about what is filtered.
            if (mirrorScope != DebugHilogMirrorFilter.Scope.FULL) {
                LOG.info(DebugHilogMirrorFilter.ideLogFilteredModeHint(mirrorScope))
            }
        } catch (e: Exception) {
            LOG.warn("Failed to start hilog mirror for Debug Console: ${e.message}")
        }
    }

    private fun stopDebugConsoleHilogMirror() {
        try {
            // The process is destroyed first, which releases a reader blocked on its stream; the
            // interrupt then sets the flag the reader checks per line. When nothing was started
            // both fields are null and both calls are skipped.
            debugHilogMirrorProcess?.destroyForcibly()
        } catch (_: Throwable) {
        }
        debugHilogMirrorProcess = null
        try {
            debugHilogMirrorThread?.interrupt()
        } catch (_: Throwable) {
        }
        debugHilogMirrorThread = null
    }

    private fun printConnectionClosedToConsole() {
        val cv = session.consoleView ?: return
        val line = "Connection has been closed\n"
        val app = ApplicationManager.getApplication()
        val print = Runnable {
            try {
                cv.print(line, ConsoleViewContentType.SYSTEM_OUTPUT)
            } catch (_: Throwable) {
            }
        }
        // Console printing runs on the EDT, since stop() may be called from other threads.
        if (app.isDispatchThread) print.run() else app.invokeLater(print)
    }

    /**
     * Path where LLDB looks for .so (lldb platform exec-search-paths):
     * `<ohRoot>/entry/build/default/intermediates/libs/default/<abi>`, where the ABI is x86_64 only for an
     * emulator on a Windows host.
     */
    private fun getExecSearchPath(): String {
        // Example: with project base /work/app and neither OhosProjectPath lookup returning a
        // path, a non-Windows host gets
        // /work/app/harmonyApp/entry/build/default/intermediates/libs/default/arm64-v8a.
        val project = session.project
        val basePath = project.basePath ?: ""
        val ohRoot = OhosProjectPath.getOhosProjectPath(project)
            ?: OhosProjectPath.getDefaultOhosPath(project)
            ?: Paths.get(basePath, "harmonyApp")
        // The root is normalized and stripped of trailing separators, so the joined path has no
        // doubled separator.
        val ohRootStr = ohRoot.toAbsolutePath().normalize().toString().trimEnd('/', '\\')
        val deviceId = environmentVariables["HDC_UTID"] ?: ""
        // The host check is a case-insensitive search for "win" in os.name. Together with
        // HarmonyDevice.isEmulator for the HDC_UTID device, only that pair selects x86_64.
        val isWinHost = System.getProperty("os.name").lowercase().contains("win")
        val isEmulator = HarmonyDevice.fromDeviceId(deviceId).isEmulator
        val abiDir = if (isWinHost && isEmulator) "x86_64" else "arm64-v8a"
        val sep = File.separator
        return ohRootStr + sep + "entry" + sep + "build" + sep + "default" + sep + "intermediates" + sep +
            "libs" + sep + "default" + sep + abiDir
    }

    /**
     * The checks run before tryBeginUserContinueOrStep so the log records why a step is skipped.
     * On success the pending flag stays set until the next stop reaches handleStoppedImpl. On
     * failure it is cleared and the previous pause UI is restored.
     */
    override fun startStepOver(context: XSuspendContext?) {
        val threadId = getCurrentThreadId()
        val suspended = threadId?.let { isThreadSuspended(it) } ?: false
        pluginDbgPrintln("[startStepOver] threadId=$threadId isThreadSuspended=$suspended sessionSuspended=${session.isSuspended}")
        if (threadId == null || !suspended) {
            pluginDbgPrintln("[startStepOver] SKIP — thread not suspended or id null (breakpoint/step JNI not sent)")
            return
        }
        if (!tryBeginUserContinueOrStep()) return
        // Instruction stepping applies only while the user has pinned the Disassembly editor and
        // it is still selected; Step Over then becomes an instruction step into.
        val option = if (useInstructionLevelStepping()) {
            LLDBServiceWrapper.StepOption.InstructionInto
        } else {
            LLDBServiceWrapper.StepOption.Over
        }
        val ok = serviceWrapper.resumeThread(threadId, option)
        if (!ok) {
            clearUserContinueOrStepPending()
            restoreIdePauseAfterFailedContinueOrStep(threadId)
        }
    }

    /**
     * Same flow as startStepOver, with Into as the source-level option.
     */
    override fun startStepInto(context: XSuspendContext?) {
        val threadId = getCurrentThreadId()
        val suspended = threadId?.let { isThreadSuspended(it) } ?: false
        pluginDbgPrintln("[startStepInto] threadId=$threadId isThreadSuspended=$suspended")
        if (threadId == null || !suspended) {
            pluginDbgPrintln("[startStepInto] SKIP")
            return
        }
        if (!tryBeginUserContinueOrStep()) return
        val option = if (useInstructionLevelStepping()) {
            LLDBServiceWrapper.StepOption.InstructionInto
        } else {
            LLDBServiceWrapper.StepOption.Into
        }
        val ok = serviceWrapper.resumeThread(threadId, option)
        if (!ok) {
            clearUserContinueOrStepPending()
            restoreIdePauseAfterFailedContinueOrStep(threadId)
        }
    }

    override fun startStepOut(context: XSuspendContext?) {
        val threadId = getCurrentThreadId()
        val suspended = threadId?.let { isThreadSuspended(it) } ?: false
        pluginDbgPrintln("[startStepOut] threadId=$threadId isThreadSuspended=$suspended")
        if (threadId == null || !suspended) {
            pluginDbgPrintln("[startStepOut] SKIP")
            return
        }
        if (!tryBeginUserContinueOrStep()) return
        // In instruction mode, Step Out is sent as an instruction step over.
        val option = if (useInstructionLevelStepping()) {
            LLDBServiceWrapper.StepOption.InstructionOver
        } else {
            LLDBServiceWrapper.StepOption.Out
        }
        val ok = serviceWrapper.resumeThread(threadId, option)
        if (!ok) {
            clearUserContinueOrStepPending()
            restoreIdePauseAfterFailedContinueOrStep(threadId)
        }
    }

    override fun resume(context: XSuspendContext?) {
        // The guard already requires a current, suspended thread. The null check covers the id
        // disappearing just after it, and releases the pending flag.
        if (!tryBeginUserContinueOrStep()) return
        val threadId = getCurrentThreadId()
        if (threadId == null) {
            clearUserContinueOrStepPending()
            return
        }
        listener.resetBreakpointStopHandling()
        val ok = serviceWrapper.resumeThread(threadId, null)
        // A successful resume clears the cached stop, which turns off the frames and thread
        // toolbar actions until the next stop. A failure restores the pause UI.
        if (ok) {
            clearSuspendedStackCache()
        } else {
            clearUserContinueOrStepPending()
            restoreIdePauseAfterFailedContinueOrStep(threadId)
        }
    }

    override fun startPausing() {
        if (stopped) return
        pluginDbgPrintln("[startPausing] LLDB SBProcess::Stop() — interrupt inferior; device lldb-server keeps serving")
        // pauseThread(0) runs on a pooled thread so the UI action returns at once.
        // handleStoppedImpl prints the Paused (interrupt) line for stops whose reason is signal.
        ApplicationManager.getApplication().executeOnPooledThread {
            if (stopped || session.project.isDisposed) return@executeOnPooledThread
            try {
                serviceWrapper.pauseThread(0)
            } catch (e: Exception) {
                LOG.warn("startPausing failed: ${e.message}", e)
            }
        }
    }

    override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> {
        // Returns a single handler, so every breakpoint the platform hands to this process goes
        // through kotlinBreakpointHandler.
        return arrayOf<XBreakpointHandler<*>>(kotlinBreakpointHandler)
    }

    override fun getEditorsProvider(): XDebuggerEditorsProvider = LLDBEditorsProvider()

    /** Frame filtering is handled by the toolbar toggle; LLDB frame indices stay unchanged. */
    override fun isLibraryFrameFilterSupported(): Boolean = false

    override fun registerAdditionalActions(
        leftToolbar: DefaultActionGroup,
        topToolbar: DefaultActionGroup,
        settings: DefaultActionGroup
    ) {
        topToolbar.addSeparator()
        // Frame filter toggle. Its state lives in hideLibraryExternalFrames, and changing it
        // queues requestFramesListRefresh on the EDT. While no stop is active it is disabled and
        // drawn unselected.
        topToolbar.add(object : ToggleAction(
            "Toggle External Frames",
            "",
            AllIcons.General.Filter
        ) {
            override fun isSelected(e: AnActionEvent): Boolean = isHideLibraryExternalFrames()

            override fun setSelected(e: AnActionEvent, state: Boolean) {
                setHideLibraryExternalFrames(state)
                ApplicationManager.getApplication().invokeLater {
                    requestFramesListRefresh()
                }
            }

            override fun update(e: AnActionEvent) {
                val enabled = isSuspendToolbarActionsEnabled()
                e.presentation.isEnabled = enabled
                e.presentation.description = if (isHideLibraryExternalFrames()) {
                    "Show all stack frames in the list (library and external are hidden now). Display only; LLDB frame indices unchanged."
                } else {
                    "Hide library and external stack frames (all frames are shown now). Display only; LLDB frame indices unchanged."
                }
                if (enabled) {
                    super.update(e)
                } else {
                    // Only the presentation is cleared; hideLibraryExternalFrames keeps its value
                    // for the next stop.
                    Toggleable.setSelected(e.presentation, false)
                }
            }
        })
        // Thread list toggle: changing it re-fetches the list and prints it to the Debugger
        // console, because includeConsole is true here.
        topToolbar.add(object : ToggleAction(
            "Show All Threads",
            "",
            AllIcons.Actions.GroupBy
        ) {
            override fun isSelected(e: AnActionEvent): Boolean = isShowAllThreadsInList()

            override fun setSelected(e: AnActionEvent, state: Boolean) {
                setShowAllThreadsInList(state)
                refreshThreadListDebugOutput(includeConsole = true)
            }

            override fun update(e: AnActionEvent) {
                val enabled = isSuspendToolbarActionsEnabled()
                e.presentation.isEnabled = enabled
                e.presentation.description = if (isShowAllThreadsInList()) {
                    "Thread list shows all threads (fetches full list from LLDB; toggle off for preview only)."
                } else {
                    "Thread list shows first $THREAD_LIST_PREVIEW_COUNT threads only (toggle on to fetch and list all)."
                }
                if (enabled) {
                    super.update(e)
                } else {
                    Toggleable.setSelected(e.presentation, false)
                }
            }
        })
    }

    fun getLLDBTerminalView(): LLDBTerminalView? = lldbTerminalView

    /**
     * A set flag, a stopped process or a disposed project returns at once. With no session UI yet,
     * or after a failed add, a retry is scheduled. An existing content named LLDB is adopted
     * instead of adding a second one. Called from sessionInitialized and again on the first stop.
     */
    private fun registerLLDBTerminalTab() {
        if (lldbTerminalTabRegistered || stopped || session.project.isDisposed) {
            return
        }
        val ui = session.ui ?: run {
            scheduleLLDBTerminalTabRegistrationRetry()
            return
        }
        try {
            if (ui.contents.any { it.displayName == "LLDB" }) {
                lldbTerminalTabRegistered = true
                return
            }
            // The terminal view is created once and reused across retries.
            val terminal = lldbTerminalView ?: LLDBTerminalView(session.project, this).also {
                lldbTerminalView = it
            }
            val content = ui.createContent(
                "LLDBTerminal",
                terminal.component,
                "LLDB",
                null,
                terminal.preferredFocusableComponent
            )
            // Not closeable, so the tab stays for the whole session.
            content.setCloseable(false)
            ui.addContent(content)
            lldbTerminalTabRegistered = true
            lldbTabRegisterRetryCount = 0
        } catch (e: Exception) {
            LOG.error("Failed to add LLDB Terminal tab", e)
        }
        if (!lldbTerminalTabRegistered) {
            scheduleLLDBTerminalTabRegistrationRetry()
        }
    }

    private fun scheduleLLDBTerminalTabRegistrationRetry() {
        if (lldbTerminalTabRegistered || stopped || session.project.isDisposed) {
            return
        }
        // At most 20 retries: the first 10 wait 150 ms and the rest 300 ms, about 4.5 s in all
        // before giving up with a warning. Cancelling earlier requests keeps a single retry
        // queued.
        if (lldbTabRegisterRetryCount >= 20) {
            LOG.warn("LLDB terminal tab registration skipped: session UI not ready after retries")
            return
        }
        lldbTabRegisterRetryCount++
        lldbTabRegisterAlarm.cancelAllRequests()
        val delayMs = if (lldbTabRegisterRetryCount <= 10) 150 else 300
        lldbTabRegisterAlarm.addRequest({ registerLLDBTerminalTab() }, delayMs)
    }

    fun getLLDBDisassemblyView(): LLDBDisassemblyView? = lldbDisassemblyView

    /**
     * Per-session file name for the Disassembly editor tab. A [LightVirtualFile] is tried first, with a tiny
     * **.ohosdisasm** stub under `.idea/` as fallback.
     */
    private fun disassemblyTabFileName(): String =
        "Disassembly-${Integer.toHexString(session.hashCode())}.ohosdisasm"

    /**
     * False whenever the class could not be loaded, which sends callers to the disk stub branches.
     */
    private fun isLightVirtualFile(file: VirtualFile): Boolean =
        LIGHT_VIRTUAL_FILE_CLASS?.isInstance(file) == true

    /**
     * Uses the reflective (name, file type, content) constructor with empty content. Any failure,
     * including a missing constructor, logs a warning and falls back to an empty stub file under
     * .idea. The name embeds the session hash in hex, so it stays the same within one session.
     */
    private fun createDisassemblyTabVirtualFile(): VirtualFile {
        val name = disassemblyTabFileName()
        val light = LIGHT_VIRTUAL_FILE_CLASS
        if (light != null) {
            try {
                val ctor = light.getConstructor(String::class.java, FileType::class.java, CharSequence::class.java)
                return ctor.newInstance(name, DisassemblyFileType, "") as VirtualFile
            } catch (e: Exception) {
                LOG.warn(
                    "LightVirtualFile construction failed (${e.message}); using .idea stub for Disassembly tab"
                )
            }
        }
        return createOrRefreshDisassemblyDiskStubVirtualFile(name)
    }

    /**
     * Empty marker file under `.idea/` used as the Disassembly editor file.
     */
    private fun createOrRefreshDisassemblyDiskStubVirtualFile(filename: String): VirtualFile {
        // Throws when the project has no base path or the VFS cannot find the written file;
        // prepareDisassemblyEditorTab and ensureDisassemblyEditorFileValid catch that. The file is
        // created or truncated to empty, and the refresh makes the VFS see it at once.
        val base = session.project.basePath ?: error("project has no base path")
        val ideaDir = Paths.get(base, ".idea")
        Files.createDirectories(ideaDir)
        val path: Path = ideaDir.resolve(filename)
        Files.writeString(
            path,
            "",
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING
        )
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(path.toFile())
            ?: error("could not resolve VFS for $path")
    }

    private fun isDisassemblyDiskStub(file: VirtualFile): Boolean {
        if (isLightVirtualFile(file)) {
            return false
        }
        // Light files, and projects without a base path, never count as stubs. Otherwise the file
        // must lie under <base>/.idea by path components. If the path cannot be parsed, a plain
        // "/.idea/" substring match decides.
        val base = session.project.basePath ?: return false
        return runCatching {
            val p = Paths.get(file.path)
            p.startsWith(Paths.get(base, ".idea"))
        }.getOrDefault(file.path.contains("/.idea/"))
    }

    /**
     * Returns the Disassembly editor file, creating it when missing and recreating the on-disk stub
     * when it was deleted.
     */
    private fun ensureDisassemblyEditorFileValid(): VirtualFile? {
        // A missing file makes prepareDisassemblyEditorTab run again, which also creates a new
        // LLDBDisassemblyView.
        var f = disassemblyEditorFile
        if (f == null) {
            prepareDisassemblyEditorTab()
            f = disassemblyEditorFile
        }
        val file = f ?: return null
        if (isLightVirtualFile(file)) {
            // The ?: writes the user data only when it is absent, so the editor can always find
            // this process from the file.
            file.getUserData(DisassemblyEditorKeys.DEBUG_PROCESS) ?: file.putUserData(
                DisassemblyEditorKeys.DEBUG_PROCESS, this
            )
            return file
        }
        // Files that are neither light nor a stub under .idea are returned unchanged.
        if (!isDisassemblyDiskStub(file)) {
            return file
        }
        val ioFile = File(file.path)
        if (ioFile.isFile) {
            file.getUserData(DisassemblyEditorKeys.DEBUG_PROCESS) ?: file.putUserData(
                DisassemblyEditorKeys.DEBUG_PROCESS, this
            )
            return file
        }
        // The stub was deleted from disk. A new one with the same name is written, bound to this
        // process and stored; null is returned if that fails.
        LOG.warn("Disassembly stub missing on disk (${file.path}); recreating")
        return try {
            val newFile = createOrRefreshDisassemblyDiskStubVirtualFile(file.name)
            newFile.putUserData(DisassemblyEditorKeys.DEBUG_PROCESS, this)
            disassemblyEditorFile = newFile
            newFile
        } catch (e: Exception) {
            LOG.error("Failed to recreate Disassembly stub", e)
            null
        }
    }

    /**
     * Replaces both the view and the editor file and binds the file to this process. Exceptions
     * are logged; if the view is built but file creation fails, the old file value stays.
     */
    private fun prepareDisassemblyEditorTab() {
        try {
            lldbDisassemblyView = LLDBDisassemblyView(this)
            disassemblyEditorFile = createDisassemblyTabVirtualFile().apply {
                putUserData(DisassemblyEditorKeys.DEBUG_PROCESS, this@LLDBDebugProcess)
            }
        } catch (e: Exception) {
            LOG.error("Failed to create Disassembly editor file", e)
        }
    }

    /** Frames that look like allocator / runtime / coroutine glue — not a stable “recursion anchor”. */
    private fun isLikelyKotlinRuntimeGlue(functionName: String): Boolean {
        // Counted as glue: an empty name, "unknown", and names starting with Kotlin_mm_,
        // kfun:kotlin. or kfun:kotlinx.; "kfun:com.app.Main#run" does not count.
        if (functionName.isEmpty() || functionName == "unknown") return true
        if (functionName.startsWith("Kotlin_mm_")) return true
        if (functionName.startsWith("kfun:kotlin.")) return true
        if (functionName.startsWith("kfun:kotlinx.")) return true
        return false
    }

    /**
     * Same resolved [function, file, line] must repeat this many times in a row (ignoring runtime-glue frames)
     * before we accept a deep stack as real self-recursion.
     */
    private fun looksLikeRunawayRecursion(frames: List<StackFrame>): Boolean {
        // Both the full stack and the stack without glue frames must reach
        // RECURSION_MIN_NON_RUNTIME_FRAMES.
        if (frames.size < RECURSION_MIN_NON_RUNTIME_FRAMES) return false
        val core = frames.filter { !isLikelyKotlinRuntimeGlue(it.name) }
        if (core.size < RECURSION_MIN_NON_RUNTIME_FRAMES) return false
        var bestRun = 1
        var run = 1
        for (i in 1 until core.size) {
            val a = core[i]
            val b = core[i - 1]
            // Frames match only with equal name, file and line, a non-empty file and a positive
            // line; any other frame ends the run. Example: 40 core frames whose frames 3 to 36 are
            // identical give a run of 34, which reaches 32 and stops the session.
            val identical = a.name == b.name && a.file == b.file && a.line == b.line &&
                a.file.isNotEmpty() && a.line > 0
            if (identical) {
                run++
            } else {
                bestRun = maxOf(bestRun, run)
                run = 1
            }
        }
        // The last run is compared only after the loop, so a run reaching the bottom of the stack
        // still counts.
        bestRun = maxOf(bestRun, run)
        return bestRun >= RECURSION_CONSECUTIVE_IDENTICAL_FRAMES
    }

    /**
     * A frame counts as openable when it has a file and either a positive line or a non-glue name.
     * An empty stack never has one.
     */
    private fun stackHasOpenableSourceForUi(stackFrames: List<StackFrame>): Boolean {
        if (stackFrames.isEmpty()) return false
        return stackFrames.any { f ->
            f.file.isNotEmpty() && (f.line > 0 || !isLikelyKotlinRuntimeGlue(f.name))
        }
    }

    /**
     * When true, show user-facing stops even if the frames have no IDE mapping (firmware /
     * optimized Kotlin; disassembly stepping).
     */
    private fun shouldKeepSuspendedDespiteNoOpenableSource(reason: String): Boolean {
        // The reason is lowercased first, so "Breakpoint" and "breakpoint" both keep the stop.
        // shouldPreferDisassemblyOnStop accepts the same five reasons.
        return when (reason.lowercase()) {
            "breakpoint", "step", "exception", "signal", "watchpoint" -> true
            else -> false
        }
    }

    /**
     * Fallback order: a positive incoming id, then the wrapper's current id if positive, then
     * resolveEffectiveThreadIdForRecover over the thread list. The result can still be 0.
     */
    private fun resolveStopThreadId(incomingThreadId: Int): Int {
        if (incomingThreadId > 0) return incomingThreadId
        val cached = serviceWrapper.currentThreadId
        if (cached != null && cached > 0) return cached
        return resolveEffectiveThreadIdForRecover(0)
    }

    private fun handleStopped(threadId: Int, reason: String, stackFrames: List<StackFrame>) {
        // Timing is measured only when OhosKmpStepTiming is enabled. The finally block reports it
        // even when handling throws, in milliseconds with three decimals, e.g. 12.346.
        val tChain = if (OhosKmpStepTiming.isEnabled()) System.nanoTime() else 0L
        try {
            handleStoppedImpl(threadId, reason, stackFrames)
        } finally {
            if (OhosKmpStepTiming.isEnabled()) {
                val ms = (System.nanoTime() - tChain) / 1_000_000.0
                stepDbgPrintln(
                    "[TIMING][step] handleStopped total ms=${"%.3f".format(Locale.US, ms)} " +
                        "reason=$reason frames=${stackFrames.size}"
                )
            }
        }
    }

    private fun handleStoppedImpl(threadId: Int, reason: String, stackFrames: List<StackFrame>) {
        pluginDbgPrintln("\n========== [LLDBDebugProcess.handleStopped] ==========")
        pluginDbgPrintln("[handleStopped] threadId=$threadId reason=$reason frames=${stackFrames.size}")
        pluginDbgPrintln("[handleStopped] pre-state: stopped=$stopped sessionSuspended=${session.isSuspended} cachedCurrentThreadId=${serviceWrapper.currentThreadId}")
        // Every stop, including those auto-continued below, releases the pending Continue/Step so
        // the user can act again.
        clearUserContinueOrStepPending()

        // A resolved id that differs from the incoming one is pushed to the wrapper, so later
        // stepping and stack calls use it.
        val effectiveTid = resolveStopThreadId(threadId)
        if (effectiveTid > 0 && effectiveTid != threadId) {
            pluginDbgPrintln("[handleStopped] resolved effectiveTid=$effectiveTid (incoming=$threadId)")
            serviceWrapper.setCurrentThreadId(effectiveTid)
        }
        // Falls back to the incoming id when resolution found nothing, so UI state may then be
        // keyed by 0 or a negative id.
        val tidForUi = if (effectiveTid > 0) effectiveTid else threadId

        // The thread is marked suspended before any decision. Each auto-continue branch below
        // removes the mark again before resuming.
        isolateSuspended(tidForUi)

        // An empty stack from the event hands off to an asynchronous getStackTrace retry, which
        // applies the same continue-or-show rules itself.
        if (stackFrames.isEmpty()) {
            pluginDbgPrintln("[handleStopped] ✗ empty stack from waitForEvent; trying getStackTrace fallback once")
            recoverStoppedStackFromThread(tidForUi, reason)
            return
        }
        // Deep self-recursion ends the whole session after a console message instead of showing a
        // stack of identical frames.
        if (looksLikeRunawayRecursion(stackFrames)) {
            LOG.warn("Runaway recursion detected (${stackFrames.size} frames); stopping debug session")
            pluginDbgPrintln("[handleStopped] runaway recursion detected, stopping session")
            runCatching {
                session.consoleView?.print(
                    "Harmony LLDB: Debug session stopped — stack indicates deep recursion " +
                        "(same Kotlin function repeated many times). Fix the loop to continue debugging.\n",
                    ConsoleViewContentType.ERROR_OUTPUT
                )
            }
            session.stop()
            return
        }

        val firstFrame = stackFrames[0]
        pluginDbgPrintln("[handleStopped] top frame: file=\"${firstFrame.file}\" line=${firstFrame.line} name=${firstFrame.name}")
        val hasUserFrame = stackHasOpenableSourceForUi(stackFrames)
        // No frame with openable source and a reason outside the five user-facing ones: the thread
        // is resumed silently and nothing is shown. With one of those reasons the stop is kept
        // even without source.
        if (!hasUserFrame && !shouldKeepSuspendedDespiteNoOpenableSource(reason)) {
            pluginDbgPrintln("[handleStopped] ✗ no openable source on any frame (system internal: ${firstFrame.name}), auto-continue")
            isolateResumed(tidForUi)
            serviceWrapper.resumeThread(tidForUi, null)
            pluginDbgPrintln("==========================================================\n")
            return
        }
        if (!hasUserFrame && shouldKeepSuspendedDespiteNoOpenableSource(reason)) {
            pluginDbgPrintln(
                "[handleStopped] no mappable source but keeping suspend (reason=$reason)"
            )
        }

        // Try to hit a Kotlin line breakpoint first.
        val hitBreakpoint: XLineBreakpoint<*>? = if (reason == "breakpoint") {
            // The breakpoint lookup uses the top frame's LLDB file and line, and happens only for
            // the reason "breakpoint". Unlike the lowercased reason checks above, this comparison
            // is case-sensitive.
            breakpointHandler.findBreakpoint(firstFrame.file, firstFrame.line)
        } else {
            null
        }

        // The hit breakpoint's own position is preferred over mapping the top frame, so the editor
        // lands on the line where the breakpoint sits.
        val topFrameIdeSource: XSourcePosition? = resolveTopFrameIdeSource(stackFrames, hitBreakpoint)

        // reason=="breakpoint": check IDE bp enabled/condition, then optionally stop. No other filtering.
        if (reason == "breakpoint") {
            pluginDbgPrintln("[handleStopped] breakpoint stop, looking up matching breakpoint...")
            pluginDbgPrintln("[handleStopped] findBreakpoint: ${if (hitBreakpoint != null) "found" else "not found"}")
            
            // A disabled IDE breakpoint at the top frame resumes the thread without showing
            // anything.
            if (hitBreakpoint != null && !hitBreakpoint.isEnabled) {
                pluginDbgPrintln("[handleStopped] IDE breakpoint disabled, auto-continue")
                isolateResumed(tidForUi)
                serviceWrapper.resumeThread(tidForUi, null)
                pluginDbgPrintln("==========================================================\n")
                return
            }
            
            if (hitBreakpoint != null) {
                // A non-blank condition is evaluated with the top frame's id as frame index.
                // evaluateCondition is synchronous, so its callback either shows the hit through
                // showBreakpointHit or resumes before the return below. This path skips the rest
                // of the method, including rebuildViews and the signal message.
                @Suppress("UNCHECKED_CAST") val condition = breakpointHandler.getBreakpointCondition(hitBreakpoint as XLineBreakpoint<XBreakpointProperties<*>>)
                if (!condition.isNullOrBlank()) {
                    pluginDbgPrintln("[handleStopped] breakpoint condition: $condition")
                    evaluateCondition(condition, firstFrame.id) { result ->
                        if (result) {
                            showBreakpointHit(tidForUi, stackFrames, hitBreakpoint)
                        } else {
                            // Condition not satisfied: resume.
                            isolateResumed(tidForUi)
                            serviceWrapper.resumeThread(tidForUi, null)
                        }
                    }
                    return
                }
            }
        }

        // reason=="step": no extra filtering; just update context and refresh UI.
        
        try {
            // Pause support is switched on again for each reported stop; failures are ignored so
            // the stop is still reported.
            try {
                session.setPauseActionSupported(true)
            } catch (_: Throwable) {
            }
            // Chosen before reporting, so the suspend report does not pull focus to the source
            // editor when the top frame has no project source.
            val preferDisassembly = shouldPreferDisassemblyOnStop(reason, stackFrames)
            pluginDbgPrintln("[handleStopped] calling session.positionReached()... preferDisassembly=$preferDisassembly")
            val suspendContext = LLDBSuspendContext(
                this,
                tidForUi,
                stackFrames,
                topFrameIdeSource
            )
            // The cache is filled before positionReached, so toolbar checks and lazy full-stack
            // loads triggered by the report already see this stop.
            rememberSuspendedStack(tidForUi, stackFrames, topFrameIdeSource)
            lldbDisassemblyView?.onDebuggerStopped(reason, preferDisassembly)
            // Do not attract the source editor when the Disassembly editor is preferred.
            positionReachedNotifySuspend(suspendContext, attract = !preferDisassembly)
            // Views are rebuilt after the new position is known; failures are ignored.
            runCatching { session.rebuildViews() }
            // Either opens the Disassembly editor, or closes an automatically opened one when the
            // new top frame has source.
            if (preferDisassembly) {
                focusDisassemblyEditor(forceFocusEditor = true)
            } else {
                dismissAutoDisassemblyEditorIfNeeded()
            }
            // Report interrupt pauses in the Debugger Console with the top frame.
            val lowerReason = reason.lowercase()
            if (lowerReason == "signal") {
                runCatching {
                    session.consoleView?.print(
                        "Paused (interrupt). Top frame: ${firstFrame.name}\n",
                        ConsoleViewContentType.SYSTEM_OUTPUT
                    )
                }
            }

            pluginDbgPrintln("[handleStopped] ✓ positionReached OK")
            
            // Marks the IDE breakpoint verified only when a matching breakpoint was found.
            if (reason == "breakpoint" && hitBreakpoint != null) {
                session.setBreakpointVerified(hitBreakpoint)
                pluginDbgPrintln("[handleStopped] ✓ setBreakpointVerified OK")
            }
            // Only the first reported stop prints Connected and switches tabs.
            notifyConnectedOnce()
        } catch (e: Exception) {
            pluginDbgPrintln("[handleStopped] ✗ exception: ${e.message}")
            e.printStackTrace()
        }
        
        pluginDbgPrintln("==========================================================\n")
    }

    /**
     * Stop event payload can occasionally have an empty stack or a stale thread id.
     * Recover the stack from the resolved LLDB thread.
     */
    private fun recoverStoppedStackFromThread(threadId: Int, reason: String) {
        // Runs on a pooled thread, since it selects threads and fetches a stack through the
        // wrapper. Results are applied on the EDT after stopped is checked again.
        ApplicationManager.getApplication().executeOnPooledThread {
            if (stopped || session.project.isDisposed) return@executeOnPooledThread

            // A 0 or negative incoming id is replaced from the thread list. With none found, only
            // the views are rebuilt.
            val effectiveThreadId = resolveEffectiveThreadIdForRecover(threadId)
            if (effectiveThreadId <= 0) {
                pluginDbgPrintln("[recoverStoppedStack] ✗ no valid thread id to recover stack (incoming=$threadId)")
                ApplicationManager.getApplication().invokeLater {
                    if (stopped || session.project.isDisposed) return@invokeLater
                    runCatching { session.rebuildViews() }
                }
                return@executeOnPooledThread
            }

            pluginDbgPrintln("[recoverStoppedStack] start: incomingTid=$threadId effectiveTid=$effectiveThreadId reason=$reason")
            // The thread is selected and set as current before fetching, so getStackTrace reads
            // this thread.
            val selected = serviceWrapper.selectThread(effectiveThreadId)
            pluginDbgPrintln("[recoverStoppedStack] selectThread($effectiveThreadId)=$selected")
            // getStackTrace() uses tracked thread handle; keep it aligned with the recovered thread.
            serviceWrapper.setCurrentThreadId(effectiveThreadId)
            serviceWrapper.updateCurrentThreadHandle(0L)
            serviceWrapper.getStackTrace(effectiveThreadId) { recovered ->
                ApplicationManager.getApplication().invokeLater {
                    if (stopped || session.project.isDisposed) return@invokeLater
                    try {
                        pluginDbgPrintln("[recoverStoppedStack] recoveredFrames=${recovered.size}")
                        if (recovered.isEmpty()) {
                            pluginDbgPrintln("[recoverStoppedStack] ✗ still empty after getStackTrace; rebuilding views only")
                            runCatching { session.rebuildViews() }
                            return@invokeLater
                        }
                        val first = recovered[0]
                        pluginDbgPrintln("[recoverStoppedStack] top frame: file=\"${first.file}\" line=${first.line} name=${first.name}")
                        val hasUserFrame = stackHasOpenableSourceForUi(recovered)
                        // Same continue-or-show rules as handleStoppedImpl, but with no breakpoint
                        // lookup or condition check: the top-frame IDE source comes only from
                        // mapping the recovered top frame.
                        if (!hasUserFrame && !shouldKeepSuspendedDespiteNoOpenableSource(reason)) {
                            pluginDbgPrintln(
                                "[recoverStoppedStack] ✗ no openable source after fallback (reason=$reason), auto-continue"
                            )
                            isolateResumed(effectiveThreadId)
                            val ok = serviceWrapper.resumeThread(effectiveThreadId, null)
                            pluginDbgPrintln("[recoverStoppedStack] auto-continue sent: success=$ok")
                            return@invokeLater
                        }
                        if (!hasUserFrame && shouldKeepSuspendedDespiteNoOpenableSource(reason)) {
                            pluginDbgPrintln(
                                "[recoverStoppedStack] no mappable source but keeping suspend (reason=$reason)"
                            )
                        }

                        val preferDisassembly = shouldPreferDisassemblyOnStop(reason, recovered)
                        pluginDbgPrintln("[recoverStoppedStack] ✓ recovered user stack, calling session.positionReached() preferDisassembly=$preferDisassembly")
                        val recoveredIdeSource = resolveTopFrameIdeSource(recovered, null)
                        val suspendContext = LLDBSuspendContext(
                            this,
                            effectiveThreadId,
                            recovered,
                            recoveredIdeSource
                        )
                        // The cache is filled first, then the stop is reported, as on the main
                        // stop path; here the views are not rebuilt afterwards.
                        rememberSuspendedStack(effectiveThreadId, recovered, recoveredIdeSource)
                        lldbDisassemblyView?.onDebuggerStopped(reason, preferDisassembly)
                        positionReachedNotifySuspend(suspendContext, attract = !preferDisassembly)
                        if (preferDisassembly) {
                            focusDisassemblyEditor(forceFocusEditor = true)
                        } else {
                            dismissAutoDisassemblyEditorIfNeeded()
                        }
                        if (reason.equals("signal", ignoreCase = true)) {
                            runCatching {
                                session.consoleView?.print(
                                    "Paused (interrupt). Top frame: ${first.name}\n",
                                    ConsoleViewContentType.SYSTEM_OUTPUT
                                )
                            }
                        }
                        notifyConnectedOnce()
                    } catch (e: Exception) {
                        pluginDbgPrintln("[recoverStoppedStack] ✗ exception: ${e.message}")
                        LOG.warn("recoverStoppedStackFromThread failed: ${e.message}", e)
                    }
                }
            }
        }
    }

    private fun resolveEffectiveThreadIdForRecover(incomingThreadId: Int): Int {
        if (incomingThreadId > 0) return incomingThreadId
        val tid = runCatching {
            val threads = serviceWrapper.getThreadList()
            if (threads.isEmpty()) {
                pluginDbgPrintln("[recoverStoppedStack] thread list is empty")
                return@runCatching 0
            }
            // Preference order: the thread marked current, then one marked suspended, then the
            // first with a positive id. Example: [5 suspended, 7 current] picks 7; [5 suspended,
            // 9] picks 5. An empty list or an exception gives 0.
            val current = threads.firstOrNull { it.isCurrent && it.threadId > 0 }?.threadId
            val suspended = threads.firstOrNull { it.isSuspended && it.threadId > 0 }?.threadId
            val any = threads.firstOrNull { it.threadId > 0 }?.threadId ?: 0
            val picked = current ?: suspended ?: any
            pluginDbgPrintln(
                "[recoverStoppedStack] resolve tid from thread list: current=${current ?: 0} " +
                    "suspended=${suspended ?: 0} any=$any picked=$picked total=${threads.size}"
            )
            picked
        }.getOrElse {
            pluginDbgPrintln("[recoverStoppedStack] resolveEffectiveThreadId failed: ${it.message}")
            0
        }
        return tid
    }

    /**
     * Reports a conditional breakpoint whose condition held, with the breakpoint's own position as
     * top-frame source. Unlike the main stop path it does not rebuild views, and failures are
     * logged as errors.
     */
    private fun showBreakpointHit(
        threadId: Int,
        stackFrames: List<StackFrame>,
        breakpoint: XLineBreakpoint<*>
    ) {
        try {
            val idePos = breakpoint.sourcePosition
            val preferDisassembly = shouldPreferDisassemblyOnStop("breakpoint", stackFrames)
            val suspendContext = LLDBSuspendContext(this, threadId, stackFrames, idePos)
            rememberSuspendedStack(threadId, stackFrames, idePos)
            lldbDisassemblyView?.onDebuggerStopped("breakpoint", preferDisassembly)
            positionReachedNotifySuspend(suspendContext, attract = !preferDisassembly)
            if (preferDisassembly) {
                focusDisassemblyEditor(forceFocusEditor = true)
            } else {
                dismissAutoDisassemblyEditorIfNeeded()
            }
            session.setBreakpointVerified(breakpoint)
            notifyConnectedOnce()
        } catch (e: Exception) {
            LOG.error("Failed to show breakpoint hit", e)
        }
    }

    /**
     * Evaluates a breakpoint condition in the given frame. A failed evaluation counts as true;
     * otherwise the result text is checked for true/false/1/0.
     */
    private fun evaluateCondition(condition: String, frameIndex: Int, callback: (Boolean) -> Unit) {
        LOG.info("Evaluating condition: $condition, frameIndex=$frameIndex")
        // Evaluation is synchronous, so the callback runs on the caller's thread before this
        // method returns. A failed evaluation stops at the breakpoint.
        val result = serviceWrapper.evaluateExpressionJni(condition, frameIndex)
        if (!result.success) {
            callback(true)
            return
        }
        val value = result.value?.lowercase() ?: ""
        // The lowercased text is checked in order: containing "true" wins over containing "false",
        // then exact "1" and "0". Examples: "(bool) true" gives true, "false" gives false, "1"
        // gives true, "0" gives false, and "" or "42" give true.
        val condResult = when {
            value.contains("true") -> true
            value.contains("false") -> false
            value == "1" -> true
            value == "0" -> false
            else -> value != "0"
        }
        callback(condResult)
    }

    /**
     * The flag is set before printing, so the message, the LLDB tab retry and the Frames tab
     * switch happen once per process.
     */
    private fun notifyConnectedOnce() {
        if (firstStopNotified) return
        firstStopNotified = true
        session.consoleView?.print("Connected successfully\n", ConsoleViewContentType.SYSTEM_OUTPUT)
        registerLLDBTerminalTab()
        switchToFramesTab()
    }

    /**
     * Selects the first content named Frames, on the EDT. A missing UI or tab does nothing.
     */
    private fun switchToFramesTab() {
        ApplicationManager.getApplication().invokeLater {
            try {
                val ui = session.ui ?: return@invokeLater
                for (content in ui.contents) {
                    if (content.displayName == "Frames") {
                        ui.selectAndFocus(content, true, true)
                        break
                    }
                }
            } catch (e: Exception) {
                LOG.warn("Failed to switch to Frames tab: ${e.message}")
            }
        }
    }

    /**
     * Opens the Disassembly editor. It takes focus only when [forceFocusEditor] is set and the user pinned
     * disassembly mode, or when it is newly opened while pinned.
     */
    private fun focusDisassemblyEditor(forceFocusEditor: Boolean = false) {
        // Each call takes a new generation, so runnables queued by earlier calls do nothing.
        disassemblyFocusGeneration++
        val gen = disassemblyFocusGeneration
        val app = ApplicationManager.getApplication()
        // Focus is requested only when forced and the user has pinned disassembly mode. While
        // unpinned, the editor is opened without focus. While pinned and not yet open, it opens
        // focused even without force.
        val requestEditorFocus = forceFocusEditor && disassemblyEditorUserPinned
        val focusRunnable = Runnable {
            if (session.project.isDisposed) return@Runnable
            if (gen != disassemblyFocusGeneration) return@Runnable
            val file = ensureDisassemblyEditorFileValid() ?: return@Runnable
            try {
                // Leftover Disassembly tabs from other sessions are closed before this one is
                // opened.
                closeStaleDisassemblyEditorTabs(file)
                val fem = FileEditorManager.getInstance(session.project)
                val focusEditor = requestEditorFocus ||
                    (!fem.isFileOpen(file) && disassemblyEditorUserPinned)
                // The flag, read through isDisassemblyEditorProgrammaticFocus, is true only during
                // openFile and is reset in finally even if opening throws.
                disassemblyEditorProgrammaticFocus = true
                try {
                    fem.openFile(file, focusEditor)
                } finally {
                    disassemblyEditorProgrammaticFocus = false
                }
            } catch (e: Exception) {
                LOG.warn("Failed to focus Disassembly editor: ${e.message}")
            }
        }
        app.invokeLater(focusRunnable)
        // With focus requested, a second EDT pass runs the same runnable again if no newer request
        // has arrived, repeating the open with focus.
        if (requestEditorFocus) {
            app.invokeLater {
                if (gen != disassemblyFocusGeneration) return@invokeLater
                focusRunnable.run()
            }
        }
    }

    /**
     * Auto-selecting the Disassembly editor (system internal / optimized top frame) hides the Debugger tool window.
     * Close that automatic editor tab unless the user pinned disassembly mode by clicking the editor.
     */
    private fun dismissAutoDisassemblyEditorIfNeeded() {
        // A pinned editor stays open. Otherwise pending focus requests are invalidated, and the
        // file, if open, is closed on the EDT after the pin is checked again.
        if (disassemblyEditorUserPinned) return
        // Invalidate any queued [focusDisassemblyEditor] runnables for this stop.
        disassemblyFocusGeneration++
        val file = disassemblyEditorFile ?: return
        ApplicationManager.getApplication().invokeLater {
            if (session.project.isDisposed) return@invokeLater
            if (disassemblyEditorUserPinned) return@invokeLater
            try {
                val fem = FileEditorManager.getInstance(session.project)
                if (fem.isFileOpen(file)) {
                    fem.closeFile(file)
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Step uses instruction-level SBThread steps only while the user explicitly enabled disassembly mode
     * (clicked the editor) and that tab is still the selected editor.
     */
    private fun useInstructionLevelStepping(): Boolean =
        disassemblyEditorUserPinned && isDisassemblyEditorActive()

    /** User clicked the Disassembly tab — enable instruction-level stepping for subsequent steps. */
    internal fun onDisassemblyEditorUserSelected() {
        // Stays true until stop's cleanup resets it. From then on, steps use instruction mode
        // whenever the Disassembly editor is the selected one.
        disassemblyEditorUserPinned = true
    }

    /** True while [focusDisassemblyEditor] is calling [FileEditorManager.openFile] for LLDB stop/prefer UI. */
    internal val isDisassemblyEditorProgrammaticFocus: Boolean get() = disassemblyEditorProgrammaticFocus

    internal fun isDisassemblyEditorActive(): Boolean {
        // May create or recreate the editor file as a side effect. The selected editor counts when
        // its file is the same object or has the same name, so another VirtualFile with that name
        // also matches.
        val disasm = ensureDisassemblyEditorFileValid() ?: return false
        return runCatching {
            val selected = FileEditorManager.getInstance(session.project).selectedEditor?.file ?: return@runCatching false
            // Compare by equality or by file name.
            selected == disasm || selected.name == disasm.name
        }.getOrDefault(false)
    }

    /** Drop stale Disassembly tabs left from previous sessions (unbound or missing on-disk stub). */
    private fun closeStaleDisassemblyEditorTabs(except: VirtualFile) {
        runCatching {
            val fem = FileEditorManager.getInstance(session.project)
            for (file in fem.openFiles) {
                if (file == except) continue
                // Only .ohosdisasm tabs are considered. A tab is closed when no debug process is
                // bound to its file, or when it is a disk stub whose file no longer exists.
                if (!file.extension.equals("ohosdisasm", ignoreCase = true)) continue
                val bound = file.getUserData(DisassemblyEditorKeys.DEBUG_PROCESS)
                val missingStub = !isLightVirtualFile(file) && isDisassemblyDiskStub(file) &&
                    !File(file.path).isFile
                if (bound == null || missingStub) {
                    runCatching { fem.closeFile(file) }
                }
            }
        }
    }

    /**
     * True when the LLDB top frame has no user-facing source mapping: empty/bad path, synthetic inline frames,
     * or any path outside the IDE project tree ([isLldbSourcePathUnderProjectBase]). Those frames have no
     * stable TEXT-line step-in / step-out, so stepping should use disassembly instruction stepping.
     */
    private fun topFrameHasNoIdeSourceToStepIn(topFrame: StackFrame): Boolean {
        if (frameHasMappableIdeSource(topFrame)) return false
        if (topFrame.file.isBlank()) return true
        if (isInlinedSyntheticFrameName(topFrame.name)) return true
        val lldbLine = topFrame.line
        val pos = if (lldbLine > 0) {
            positionMapper.parseSourcePosition(topFrame.file, lldbLine)
        } else {
            positionMapper.parseSourcePosition(topFrame.file, 1)
        }
        if (pos == null) {
            pluginDbgPrintln(
                "[disassembly] top frame has no IDE VirtualFile: file=\"${topFrame.file}\" line=$lldbLine"
            )
            return true
        }
        if (isLldbSourcePathUnderProjectBase(topFrame.file)) return false
        if (virtualFileIsProjectUserSource(pos.file)) return false
        pluginDbgPrintln(
            "[disassembly] top frame outside project tree: lldb=\"${topFrame.file}\" ide=${pos.file.path}"
        )
        return true
    }

    /** Paths under `/opt/` or Gradle caches — not user code to step TEXT-level. */
    private fun isRemoteOrDependencyBuildSourcePath(lldbPath: String): Boolean {
        // Examples: "/opt/sdk/src/a.kt" and "/home/u/.gradle/caches/x/b.kt" are treated as
        // dependency paths; "/work/app/src/c.kt" is not.
        val p = lldbPath.trim()
        if (p.startsWith("/opt/")) return true
        if (p.contains("/.gradle/")) return true
        return false
    }

    /**
     * Library classes and sources never count, and project content does. Source content outside
     * the content counts only when its path starts with the project base path. Invalid files and a
     * disposed project give false.
     */
    private fun virtualFileIsProjectUserSource(vf: VirtualFile): Boolean {
        if (session.project.isDisposed || !vf.isValid) return false
        val idx = ProjectRootManager.getInstance(session.project).fileIndex
        if (idx.isInLibraryClasses(vf) || idx.isInLibrarySource(vf)) return false
        if (idx.isInContent(vf)) return true
        if (idx.isInSourceContent(vf)) {
            val base = session.project.basePath ?: return false
            return vf.path.startsWith(base)
        }
        return false
    }

    /**
     * Whether [frame]'s path resolves to a file we consider part of the user project for stepping
     * (under project base **or** in the project's content), not a remote SDK or dependency tree.
     */
    private fun frameHasMappableIdeSource(frame: StackFrame): Boolean {
        // Rejections in order: a blank path, a runtime-glue name, an /opt or Gradle path, and a
        // path the mapper cannot resolve. A resolved path is accepted when the LLDB path lies
        // under the project base or the IDE file is project source.
        if (frame.file.isBlank()) return false
        if (isLikelyKotlinRuntimeGlue(frame.name)) return false
        if (isRemoteOrDependencyBuildSourcePath(frame.file)) return false
        val lldbLine = frame.line
        val lineForParse = if (lldbLine > 0) lldbLine else 1
        val pos = positionMapper.parseSourcePosition(frame.file, lineForParse) ?: return false
        if (isLldbSourcePathUnderProjectBase(frame.file)) return true
        return virtualFileIsProjectUserSource(pos.file)
    }

    private fun resolveTopFrameIdeSource(
        stackFrames: List<StackFrame>,
        hitBreakpoint: XLineBreakpoint<*>?
    ): XSourcePosition? {
        // A hit breakpoint's position wins even when the top frame would not map. Without one, an
        // unmapped top frame yields null.
        if (hitBreakpoint != null) {
            hitBreakpoint.sourcePosition?.let { return it }
        }
        if (stackFrames.isEmpty()) return null
        val top = stackFrames[0]
        if (!frameHasMappableIdeSource(top)) return null
        val topLine = if (top.line > 0) top.line else 1
        return positionMapper.parseSourcePosition(top.file, topLine)
    }

    private fun isInlinedSyntheticFrameName(name: String): Boolean {
        val n = name.trim()
        return n.contains("<inlined-out", ignoreCase = true) ||
            n.contains("<inlined-lambda", ignoreCase = true)
    }

    /** Whether the LLDB source path lies under the project base directory. */
    private fun isLldbSourcePathUnderProjectBase(lldbFilePath: String): Boolean {
        val projectBase = session.project.basePath ?: return false
        return runCatching {
            // Both paths are made absolute and normalized, and Path.startsWith compares whole
            // components: base /work/app matches /work/app/src/a.kt but not
            // /work/application/a.kt. A path that cannot be parsed is compared as a plain string
            // prefix.
            val framePath = Paths.get(lldbFilePath).toAbsolutePath().normalize()
            val basePath = Paths.get(projectBase).toAbsolutePath().normalize()
            framePath.startsWith(basePath)
        }.getOrElse {
            lldbFilePath.startsWith(projectBase)
        }
    }

    /**
     * Prefer the Disassembly editor on user-facing stops whose top frame has no mappable project source.
     */
    private fun shouldPreferDisassemblyOnStop(reason: String, stackFrames: List<StackFrame>): Boolean {
        // Same five user-facing reasons as shouldKeepSuspendedDespiteNoOpenableSource, lowercased.
        // Example: reason step with the top frame in /opt/sdk/x.kt gives true; reason breakpoint
        // in a project file gives false; an unlisted reason gives false.
        val reasonOk = when (reason.lowercase()) {
            "breakpoint", "step", "exception", "signal", "watchpoint" -> true
            else -> false
        }
        if (!reasonOk || stackFrames.isEmpty()) return false
        val top = stackFrames[0]
        val prefer = !frameHasMappableIdeSource(top)
        if (prefer) {
            pluginDbgPrintln(
                "[disassembly] top frame has no project source → Disassembly " +
                    "(reason=$reason top=${top.name} file=\"${top.file}\")"
            )
        }
        return prefer
    }

    /**
     * Marks a thread suspended; it pairs with isolateResumed and is read through
     * isThreadSuspended.
     */
    fun isolateSuspended(threadId: Int) {
        suspendedThreads[threadId] = true
    }

    fun isolateResumed(threadId: Int) {
        suspendedThreads.remove(threadId)
    }

    /**
     * LLDB engine is executing again (continue, step, resume).
     * Clear all per-thread suspend markers so [isThreadSuspended] cannot see stale hits.
     */
    internal fun markEngineRunning() {
        // After [LLDBServiceWrapper.dispose], do not clear or allow a stray resume to re-enable JNI paths.
        if (stopped) {
            return
        }
        suspendedThreads.clear()
    }

    fun isThreadSuspended(threadId: Int): Boolean {
        return suspendedThreads.containsKey(threadId)
    }

    /**
     * The wrapper's current thread. It is null until set, and then Continue and Step do nothing.
     */
    fun getCurrentThreadId(): Int? {
        return serviceWrapper.currentThreadId
    }

    /**
     * Must be set before the attach callback runs, or it has no effect on the refresh prompt or
     * the post-continue steps.
     */
    fun setDebugModeContext(context: DebugModeContext) {
        debugModeContext = context
    }

    /**
     * Runs on a pooled thread because hdc fport blocks until it exits. The port forward comes
     * first; on failure it reports and stops there, leaving the LLDB session running. On success,
     * a WebSocket client connects, and its start sequence reports completion or errors as pipeline
     * lines.
     */
    fun executeDebugModePostContinueSteps() {
        val context = debugModeContext ?: return
        ApplicationManager.getApplication().executeOnPooledThread {
            printHarmonyDebugPipelineLine(
                session,
                "[Harmony-Debug-Pipeline] Debug mode: ArkTS bridge — hdc fport tcp:15037 → ark:${context.pid}@Debugger, then WebSocket"
            )
            if (attachStartupAborted()) {
                pluginDbgPrintln("[executeDebugModePostContinueSteps] aborted before port forward")
                return@executeOnPooledThread
            }

            val portForwardSuccess = setupPortForwarding(context.deviceId, context.pid)
            if (!portForwardSuccess) {
                printHarmonyDebugPipelineLine(
                    session,
                    "[Harmony-Debug-Pipeline] Debug mode: hdc fport FAILED (ArkTS / WebSocket debug may be unavailable)",
                    ConsoleViewContentType.ERROR_OUTPUT
                )
                LOG.warn("Port forwarding failed; LLDB continues (ArkTS debug unavailable)")
                return@executeOnPooledThread
            }

            printHarmonyDebugPipelineLine(
                session,
                "[Harmony-Debug-Pipeline] Debug mode: hdc fport OK — starting WebSocket client (localhost:15037)"
            )
            if (attachStartupAborted()) {
                pluginDbgPrintln("[executeDebugModePostContinueSteps] aborted before WebSocket debug")
                return@executeOnPooledThread
            }
            startWebSocketDebugger(
                onComplete = {
                    LOG.info("Debug mode post-steps finished")
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] Debug mode: WebSocket debugger sequence finished"
                    )
                },
                onError = { error ->
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] Debug mode: WebSocket FAILED — $error",
                        ConsoleViewContentType.ERROR_OUTPUT
                    )
                    LOG.warn("WebSocket debug start failed: $error")
                }
            )
        }
    }

    private fun setupPortForwarding(deviceId: String, pid: String): Boolean {
        return try {
            val hdcPath = DevEcoPathService.getInstance(session.project).getHdcPath()
            val arkPort = "ark:$pid@Debugger"

            // hdc -t <device> fport tcp:15037 ark:<pid>@Debugger; cleanupPortForwardingOnStop
            // later removes rules of exactly this form.
            val command = listOf(
                hdcPath,
                "-t",
                deviceId,
                "fport",
                "tcp:15037",
                arkPort
            )

            val processBuilder = ProcessBuilder(command)
            processBuilder.redirectErrorStream(true)
            val process = processBuilder.start()

            // Output is read to the end before waitFor, so the call blocks until hdc exits.
            // Success needs exit code 0 and no "[Fail]" in the output, compared
            // case-insensitively; any exception gives false.
            val output = process.inputStream.bufferedReader().readText().trim()
            val exitCode = process.waitFor()

            if (exitCode == 0 && !output.contains("[Fail]", ignoreCase = true)) {
                true
            } else {
                false
            }
        } catch (e: Exception) {
            LOG.error("Port forwarding error", e)
            false
        }
    }

    private fun startWebSocketDebugger(
        onComplete: () -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            webSocketClient = WebSocketDebugClient()
            // On connect, the debug start sequence runs with the caller's callbacks. Connection
            // errors and exceptions from creating the client both go to onError.
            webSocketClient?.connect(
                "127.0.0.1",
                15037,
                {
                    webSocketClient?.executeDebugStartSequence(onComplete, onError)
                },
                { error ->
                    onError(error)
                }
            )
        } catch (e: Exception) {
            onError("WebSocket client error: ${e.message}")
        }
    }

    override fun stop() {
        // Later calls only log and return.
        if (stopped) {
            LOG.info("Debug process already stopped, skipping duplicate stop")
            return
        }
        // UI-side work stops first: the animation, the tab retries and the HiLog mirror end before
        // stopped is set. Then both alarms are disposed, so no tick or retry can run afterwards.
        stopPleaseWaitConsoleAnimation()
        lldbTabRegisterAlarm.cancelAllRequests()
        stopDebugConsoleHilogMirror()
        stopped = true
        Disposer.dispose(pleaseWaitAlarm)
        Disposer.dispose(lldbTabRegisterAlarm)
        // Disabling pause is queued on the EDT, since stop() may be called on another thread.
        ApplicationManager.getApplication().invokeLater {
            try {
                session.setPauseActionSupported(false)
            } catch (_: Throwable) {
            }
        }
        // The pending flag is released, so no Continue/Step stays blocked.
        clearUserContinueOrStepPending()
        LOG.info("=== Stopping debug process ===")
        printConnectionClosedToConsole()

        val app = ApplicationManager.getApplication()
        // Cleanup order: breakpoint listeners, stack cache, WebSocket, Disassembly editor, LLDB
        // event loop, device-side hdc commands, then the wrapper. Each step catches its own errors
        // so the later ones still run.
        val cleanup = Runnable {
            try { unregisterIdeBreakpointListeners() } catch (e: Throwable) {
                LOG.warn("unregisterIdeBreakpointListeners: ${e.message}")
            }
            clearSuspendedStackCache()

            // 1. Close the WebSocket debugger
            try {
                webSocketClient?.close()
                webSocketClient = null
            } catch (e: Throwable) {
                LOG.warn("Error closing WebSocket: ${e.message}")
            }

            // Disassembly state is reset and the generation bumped, so focus runnables still
            // queued from the last stop do nothing.
            val disasmFile = disassemblyEditorFile
            disassemblyEditorFile = null
            disassemblyEditorUserPinned = false
            disassemblyFocusGeneration++

            lldbDisassemblyView = null
            lldbTerminalView = null
            if (disasmFile != null && !session.project.isDisposed) {
                val diskStub = isDisassemblyDiskStub(disasmFile)
                // Only disk stubs have a path to delete; a light file is just closed. Closing and
                // deleting run on the EDT.
                val path = if (diskStub) {
                    runCatching { Paths.get(disasmFile.path) }.getOrNull()
                } else {
                    null
                }
                ApplicationManager.getApplication().invokeLater {
                    runCatching {
                        FileEditorManager.getInstance(session.project).closeFile(disasmFile)
                    }
                    if (path != null) {
                        runCatching { Files.deleteIfExists(path) }
                    }
                }
            }

            // 2. Stop the LLDB event loop
            try {
                serviceWrapper.stopEventLoop()
            } catch (e: Throwable) {
                LOG.warn("Error stopping event loop: ${e.message}")
            }

            // 3. Force-stop the running app and remove port forwarding
            try {
                cleanupDeviceProcesses()
            } catch (e: Throwable) {
                LOG.warn("Device cleanup error: ${e.message}")
            }

            try {
                serviceWrapper.dispose()
            } catch (e: Throwable) {
                LOG.warn("Error disposing ServiceWrapper: ${e.message}")
            }

            LOG.info("=== Debug process fully stopped ===")
        }

        // On the EDT, the cleanup moves to a pooled thread because the device steps wait on hdc
        // processes for up to several seconds each; on other threads it runs inline.
        if (app.isDispatchThread) {
            app.executeOnPooledThread(cleanup)
        } else {
            cleanup.run()
        }
    }

    /**
     * Stop the running app and remove port forwarding.
     */
    private fun cleanupDeviceProcesses() {
        // Without HDC_UTID no hdc command can target the device, so no device-side cleanup is
        // done.
        val deviceId = environmentVariables["HDC_UTID"]
        if (deviceId.isNullOrEmpty()) {
            LOG.info("No device id, skipping device-side cleanup")
            return
        }

        try {
            val hdcPath = DevEcoPathService.getInstance(session.project).getHdcPath()

            // 1. Force-stop the app process
            val bundleName = debugModeContext?.bundleName
            // Force-stop needs a bundle from debugModeContext, so only debug-mode sessions stop
            // the app; port cleanup runs in every case.
            if (!bundleName.isNullOrEmpty()) {
                LOG.info("Force-stopping app: $bundleName")
                executeHdcCommand(hdcPath, deviceId, "shell", "aa", "force-stop", bundleName)
            }

            // 2. Remove port forwarding rules
            LOG.info("Cleaning up port forwarding rules...")
            cleanupPortForwardingOnStop(hdcPath, deviceId)

        } catch (e: Exception) {
            LOG.warn("Device-side cleanup error (non-fatal)", e)
        }
    }

    /**
     * Clean up port forwarding rules that we created (tcp:15037 → ark:*@Debugger).
     */
    private fun cleanupPortForwardingOnStop(hdcPath: String, deviceId: String) {
        try {
            // Lists the forwarding rules and reads the output before waiting up to 5 s for hdc to
            // exit.
            val listProcess = ProcessBuilder(hdcPath, "-t", deviceId, "fport", "ls")
                .redirectErrorStream(true)
                .start()
            val listOutput = listProcess.inputStream.bufferedReader().readText().trim()
            listProcess.waitFor(5, TimeUnit.SECONDS)

            // Each line containing tcp:15037 must also match tcp:15037 followed by
            // ark:<digits>@Debugger. Example: a line "tcp:15037 ark:1234@Debugger" removes that
            // exact pair, while a rule forwarding tcp:15037 elsewhere is left alone.
            for (line in listOutput.lines()) {
                if (line.contains("tcp:15037")) {
                    val rulePattern = Regex("""(tcp:15037)\s+(ark:\d+@Debugger)""")
                    val match = rulePattern.find(line)
                    if (match != null) {
                        val tcpPort = match.groupValues[1]
                        val arkTarget = match.groupValues[2]
                        LOG.info("Removing port forward: $tcpPort $arkTarget")
                        executeHdcCommand(hdcPath, deviceId, "fport", "rm", tcpPort, arkTarget)
                    }
                }
            }
        } catch (e: Exception) {
            LOG.warn("Port forward cleanup error", e)
        }
    }

    /**
     * Run an hdc command with a timeout and force-stop the process if it is still alive.
     */
    private fun executeHdcCommand(hdcPath: String, deviceId: String, vararg args: String) {
        try {
            // The device selector is put before every command's arguments. The call waits at most
            // 10 s, then kills a process that is still running; errors are logged with the
            // arguments.
            val command = listOf(hdcPath, "-t", deviceId) + args.toList()
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            
            process.waitFor(10, TimeUnit.SECONDS)
            
            if (process.isAlive) {
                process.destroyForcibly()
            }
        } catch (e: Exception) {
            LOG.warn("hdc command error: ${args.joinToString(" ")}", e)
        }
    }
}
