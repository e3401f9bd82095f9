/*
 * Creates an LLDB-backed debug process for a Harmony app and returns it to the debugger framework
 * at once, while a pooled background thread runs the launch pipeline and only then tells the
 * process which PID to attach to. The background work takes one of two paths: the debug path or
 * the attach path. Both run the launch script and resolve the app PID. The debug path also clears
 * old port forwards, sets up lldb-server on the device, waits a second and gives the process a
 * DebugModeContext. Between steps the thread checks debugProcess.isEngineStopped, so a user stop
 * ends the work quietly, while a failed step or an exception prints an error to the console and
 * calls session.stop().
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import org.lorvenor.kmp.tools.ohos.debugger.DebugModeContext
import org.lorvenor.kmp.tools.ohos.debugger.LLDBDebugProcess
import org.lorvenor.kmp.tools.ohos.debugger.printHarmonyDebugPipelineLine
import org.lorvenor.kmp.tools.ohos.debugger.pluginDbgPrintln
import org.lorvenor.kmp.tools.ohos.device.HarmonyDevice

/**
 * XDebugProcessStarter that launches the app and attaches the debugger.
 */
internal class HarmonyDebugProcessStarter(
    private val isDebugMode: Boolean,
    private val isAttachMode: Boolean,
    private val deviceId: String,
    private val bundleName: String,
    private val configuration: HarmonyRunConfiguration,
    private val runner: HarmonyDebugRunner,
    private val environment: ExecutionEnvironment,
    private val abilityName: String,
    private val platform: String,
    private val buildMode: String,
    private val selectedDevice: HarmonyDevice,
    private val options: HarmonyRunConfigurationOptions
) : XDebugProcessStarter() {

    /**
     * Returns the process before any launch work has run, because all of that work is queued on a
     * pooled thread. The session therefore exists with no target until startAttachSequence is
     * called from that thread.
     */
    override fun start(session: XDebugSession): XDebugProcess {
        pluginDbgPrintln("[HarmonyDebugRunner] ========== start() called ==========")
        pluginDbgPrintln("[HarmonyDebugRunner] thread: ${Thread.currentThread().name}")
        pluginDbgPrintln("[HarmonyDebugRunner] isDebugMode: $isDebugMode")
        pluginDbgPrintln("[HarmonyDebugRunner] isAttachMode: $isAttachMode")

        pluginDbgPrintln("[HarmonyDebugRunner] creating LLDBDebugProcess...")
        // Create LLDBDebugProcess with default placeholder pid
        val envMap = mutableMapOf<String, String>()
        // The device id and bundle name reach LLDBDebugProcess only through this map; nothing else
        // in the constructor call carries them.
        envMap["HDC_UTID"] = deviceId
        envMap["OHOS_BUNDLE_NAME"] = bundleName
        pluginDbgPrintln("[HarmonyDebugRunner] env HDC_UTID=$deviceId")
        HarmonyDebugRunner.LOG.info("env HDC_UTID=$deviceId")

        pluginDbgPrintln("[HarmonyDebugRunner] creating LLDBDebugProcess (deferred start)...")
        // User startup commands are read from configuration.configOptions, not from the options
        // field. They are echoed with println to stdout, with zero-based indexes, for example "#0:
        // cmd". An empty list prints a count of 0 and no index lines.
        val lldbStartupUserCommands = configuration.configOptions.lldbStartupCommands
        println(
            "[Harmony lldb-startup] run config: ${lldbStartupUserCommands.size} user command(s)",
        )
        lldbStartupUserCommands.forEachIndexed { index, cmd ->
            println("[Harmony lldb-startup]   #$index: $cmd")
        }
        // No process is attached here; the real target is supplied later by
        // startAttachSequence(pid).
        val debugProcess = LLDBDebugProcess(
            session = session,
            executablePath = "0",
            environmentVariables = envMap,
            lldbStartupCommands = lldbStartupUserCommands,
        )
        pluginDbgPrintln("[HarmonyDebugRunner] LLDBDebugProcess created")

        pluginDbgPrintln("[HarmonyDebugRunner] scheduling background thread...")
        // Every early exit below uses return@executeOnPooledThread, which leaves only this lambda.
        // The "background thread end" log line at the bottom is therefore printed only when a path
        // runs to its end or an exception is caught.
        ApplicationManager.getApplication().executeOnPooledThread {
            pluginDbgPrintln("[HarmonyDebugRunner] [bg] ========== background thread started ==========")
            try {
                // Debug mode is tested first, so if both flags are true the debug path runs and
                // attach mode is ignored.
                if (isDebugMode) {
                    pluginDbgPrintln("[HarmonyDebugRunner] [bg] ===== debug mode =====")
                    HarmonyDebugRunner.LOG.info("[bg] debug mode")

                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: run script — KMP Gradle → HAP (hvigor) → install → aa start",
                    )
                    // A false result means the build, install or start step failed. The session is
                    // stopped with an error, and no PID lookup or attach is tried.
                    val ok = runner.executeAppLaunchScript(
                        configuration, environment, deviceId, bundleName,
                        abilityName, platform, buildMode, session
                    )
                    pluginDbgPrintln("[HarmonyDebugRunner] [bg] script result: ${if (ok) "ok" else "fail"}")
                    if (!ok) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] ✗ launch script failed, stopping")
                        session.consoleView?.print("Failed to launch application\n", ConsoleViewContentType.ERROR_OUTPUT)
                        session.stop()
                        return@executeOnPooledThread
                    }
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: run script finished OK",
                    )
                    // On a user stop the thread just returns without calling session.stop() or
                    // printing an error, since the session is already being torn down.
                    if (debugProcess.isEngineStopped) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] user stopped after script")
                        return@executeOnPooledThread
                    }
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: resolve app PID — hdc track-jpid (debug mode, up to 6 tries)",
                    )
                    // Polling ends early once shouldAbort sees the engine stopped, so null can
                    // mean either a user stop or a real failure. The check just below tells these
                    // two cases apart.
                    val pid = runner.getApplicationPidDynamic(
                        deviceId,
                        bundleName,
                        session,
                        maxRetries = 6,
                        shouldAbort = { debugProcess.isEngineStopped },
                    )
                    pluginDbgPrintln("[HarmonyDebugRunner] [bg] PID result: ${pid ?: "null"}")
                    if (pid == null) {
                        // This check is needed because a null PID caused by a user stop must not
                        // be reported as "Failed to get application PID".
                        if (debugProcess.isEngineStopped) {
                            pluginDbgPrintln("[HarmonyDebugRunner] [bg] user stopped during PID poll")
                            return@executeOnPooledThread
                        }
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] ✗ could not get app PID, stopping")
                        session.consoleView?.print("Failed to get application PID\n", ConsoleViewContentType.ERROR_OUTPUT)
                        session.stop()
                        return@executeOnPooledThread
                    }
                    HarmonyDebugRunner.LOG.info("[bg] app PID: $pid")
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: got app PID=$pid",
                    )

                    if (debugProcess.isEngineStopped) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] user stopped after PID")
                        return@executeOnPooledThread
                    }
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: hdc fport cleanup — drop stale tcp:15037 / lldb / gdbserver rules",
                    )
                    // The result of the port cleanup is not checked, so the pipeline goes on to
                    // the lldb-server setup whatever the cleanup did.
                    runner.cleanupOldPortForwarding(
                        configuration.project,
                        deviceId,
                        session,
                    )
                    if (debugProcess.isEngineStopped) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] user stopped after port cleanup")
                        return@executeOnPooledThread
                    }

                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: device lldb-server — push, chmod, aa attach, aa process -D",
                    )
                    // The device's isEmulator flag is passed along, so setup can differ between an
                    // emulator and a physical device. A false result stops the session before any
                    // attach.
                    val lldbServerOk = runner.setupLldbServerOnDevice(
                        configuration.project,
                        deviceId,
                        bundleName,
                        abilityName,
                        session,
                        selectedDevice.isEmulator,
                    )
                    if (!lldbServerOk) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] ✗ lldb-server setup failed, stopping")
                        session.consoleView?.print(
                            "Failed to setup lldb-server on device\n",
                            ConsoleViewContentType.ERROR_OUTPUT
                        )
                        session.stop()
                        return@executeOnPooledThread
                    }

                    // This gives lldb-server a one-second pause after setup. A false return from
                    // sleepMillisInterruptible is treated as a user stop, so the abort predicate
                    // can cut the wait short.
                    if (!HarmonyDebugRunner.sleepMillisInterruptible(1000L) { debugProcess.isEngineStopped }) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] user stopped during lldb-server wait")
                        return@executeOnPooledThread
                    }
                    // Stopped state is checked once more right before the attach, so a stop at the
                    // very end of the wait still prevents attaching.
                    if (debugProcess.isEngineStopped) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] user stopped before attach")
                        return@executeOnPooledThread
                    }
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: LLDB JNI — attach to PID $pid (platform remote-ohos)",
                    )
                    // The context is built from the resolved PID and installed before
                    // startAttachSequence, so the attach in debug mode runs with it set. The
                    // attach path never sets a context.
                    val context = DebugModeContext.create(deviceId, bundleName, abilityName, pid)
                    HarmonyDebugRunner.LOG.info("[bg] DebugModeContext created")
                    debugProcess.setDebugModeContext(context)
                    debugProcess.startAttachSequence(pid)
                    pluginDbgPrintln("[HarmonyDebugRunner] [bg] startAttachSequence done")

                } else if (isAttachMode) {
                    pluginDbgPrintln("[HarmonyDebugRunner] [bg] ===== attach mode =====")
                    HarmonyDebugRunner.LOG.info("[bg] attach mode")

                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: run script — KMP Gradle → HAP (hvigor) → install → aa start (attach mode, no -D)",
                    )
                    val ok = runner.executeAppLaunchScript(
                        configuration, environment, deviceId, bundleName,
                        abilityName, platform, buildMode, session
                    )
                    pluginDbgPrintln("[HarmonyDebugRunner] [bg] script result: ${if (ok) "ok" else "fail"}")
                    if (!ok) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] ✗ launch script failed, stopping")
                        session.consoleView?.print("Failed to launch application\n", ConsoleViewContentType.ERROR_OUTPUT)
                        session.stop()
                        return@executeOnPooledThread
                    }
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: run script finished OK",
                    )
                    if (debugProcess.isEngineStopped) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] user stopped after script (attach mode)")
                        return@executeOnPooledThread
                    }
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: resolve app PID — hdc track-jpid (attach mode, up to 3 tries)",
                    )
                    // Unlike the debug path, no maxRetries is passed here, so the retry count is
                    // whatever getApplicationPid uses by default. The same null handling as the
                    // debug path follows.
                    val pid = runner.getApplicationPid(
                        deviceId,
                        bundleName,
                        session,
                        shouldAbort = { debugProcess.isEngineStopped },
                    )
                    pluginDbgPrintln("[HarmonyDebugRunner] [bg] PID result: ${pid ?: "null"}")
                    if (pid == null) {
                        if (debugProcess.isEngineStopped) {
                            pluginDbgPrintln("[HarmonyDebugRunner] [bg] user stopped during PID poll (attach)")
                            return@executeOnPooledThread
                        }
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] ✗ could not get app PID, stopping")
                        session.consoleView?.print("Failed to get application PID\n", ConsoleViewContentType.ERROR_OUTPUT)
                        session.stop()
                        return@executeOnPooledThread
                    }
                    HarmonyDebugRunner.LOG.info("[bg] app PID: $pid")
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: got app PID=$pid",
                    )

                    if (debugProcess.isEngineStopped) {
                        pluginDbgPrintln("[HarmonyDebugRunner] [bg] user stopped before startAttachSequence (attach)")
                        return@executeOnPooledThread
                    }
                    printHarmonyDebugPipelineLine(
                        session,
                        "[Harmony-Debug-Pipeline] IDE: LLDB JNI — attach to PID $pid (platform remote-ohos)",
                    )
                    // Attach mode goes straight from the PID to the attach. It skips port cleanup,
                    // lldb-server setup, the one-second wait and the DebugModeContext.
                    debugProcess.startAttachSequence(pid)
                    pluginDbgPrintln("[HarmonyDebugRunner] [bg] startAttachSequence done")

                } else {
                    // This branch is reached only when both flags are false. It reports
                    // options.debugMode, a value separate from the two booleans that chose the
                    // branch.
                    pluginDbgPrintln("[HarmonyDebugRunner] [bg] ✗ unknown debug mode: ${options.debugMode}")
                    HarmonyDebugRunner.LOG.error("[bg] unknown debug mode: ${options.debugMode}")
                    session.consoleView?.print(
                        "Unknown debug mode: ${options.debugMode}\n",
                        ConsoleViewContentType.ERROR_OUTPUT
                    )
                    session.stop()
                }
            } catch (e: Exception) {
                // Only Exception is caught here; other Throwables escape the lambda. A null
                // message shows up as "null" in the console text, and the session is always
                // stopped on this path.
                pluginDbgPrintln("[HarmonyDebugRunner] [bg] ✗ exception: ${e.message}")
                e.printStackTrace()
                HarmonyDebugRunner.LOG.error("[bg] execution error", e)
                session.consoleView?.print("Failed: ${e.message}\n", ConsoleViewContentType.ERROR_OUTPUT)
                session.stop()
            }
            pluginDbgPrintln("[HarmonyDebugRunner] [bg] ========== background thread end ==========")
        }

        pluginDbgPrintln("[HarmonyDebugRunner] returning debugProcess...")
        // The framework receives the process while the background pipeline may still be running.
        // Any stop it triggers is seen by the isEngineStopped checks above.
        pluginDbgPrintln("[HarmonyDebugRunner] debugProcess class: ${debugProcess::class.java.name}")
        return debugProcess
    }
}
