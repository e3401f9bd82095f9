package org.lorvenor.kmp.tools.ohos.debugger.actions

import com.intellij.execution.RunManager
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import org.lorvenor.kmp.tools.ohos.debugger.LLDBDebugProcess
import org.lorvenor.kmp.tools.ohos.debugger.pluginDbgPrintln
import org.lorvenor.kmp.tools.ohos.device.HarmonyDevice
import org.lorvenor.kmp.tools.ohos.runconfig.HarmonyConfigurationType
import org.lorvenor.kmp.tools.ohos.runconfig.HarmonyRunConfiguration
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import java.io.File

/**
 * Attach Debugger Action base class.（由菜单项与工具栏按钮共用）
 *
 * Shows a dialog when invoked to select a package and process,
 * then launches LLDB debug session and connects to platform.sock.
 */
abstract class AttachDebuggerActionBase : AnAction(), DumbAware {

    /**
     * update() reads only e.project, so it can run off the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return

        pluginDbgPrintln("[AttachDebuggerAction] opening Attach dialog")

        // Show Attach dialog
        val dialog = AttachDebuggerDialog(project)
        if (dialog.showAndGet()) {
            // Pressing OK with no process selected ends the action without any message.
            val processInfo = dialog.getSelectedProcess() ?: return
            pluginDbgPrintln("[AttachDebuggerAction] selected process: ${processInfo.packageName} (PID: ${processInfo.pid})")

            // Step 2: Get selected Ability name from dialog
            val abilityName = dialog.getSelectedAbilityName()

            // Step 3: Prepare the device and attach
            attachToProcess(project, processInfo, abilityName)
        }
    }

    override fun update(e: AnActionEvent) {
        // Enabled only when a project is open
        e.presentation.isEnabled = e.project != null
    }

    /**
     * Prepare the device on a pooled thread, then start the debug session on the UI thread.
     */
    private fun attachToProcess(project: Project, processInfo: ProcessInfo, abilityName: String) {
        pluginDbgPrintln("[AttachDebuggerAction] starting attach...")
        pluginDbgPrintln("[AttachDebuggerAction] device: ${processInfo.deviceId}")
        pluginDbgPrintln("[AttachDebuggerAction] package: ${processInfo.packageName}")
        pluginDbgPrintln("[AttachDebuggerAction] PID: ${processInfo.pid}")
        pluginDbgPrintln("[AttachDebuggerAction] Ability: $abilityName")

        // The device steps run blocking hdc processes, so they stay off the UI thread. Every
        // result is posted back with invokeLater.
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                // 1. Prepare device: remove old lldb-server → create dir → push → chmod → attach → start
                pluginDbgPrintln("[AttachDebuggerAction] [1/2] preparing device for debug...")
                val success = executeDeviceDebugSetup(project, processInfo.deviceId, processInfo.packageName, abilityName)
                // This runs on the pooled thread, so the notification must be posted to the UI
                // thread.
                if (!success) {
                    ApplicationManager.getApplication().invokeLater {
                        showAttachError(
                            project,
                            processInfo,
                            "Device-side setup failed; check HDC connection and command output",
                        )
                    }
                    return@executeOnPooledThread
                }

                pluginDbgPrintln("[AttachDebuggerAction] [2/2] starting LLDB and attaching...")
                // 2. Start debugger on UI thread
                ApplicationManager.getApplication().invokeLater {
                    startDebugSession(project, processInfo)
                }

            } catch (e: Exception) {
                pluginDbgPrintln("[AttachDebuggerAction] ✗ attach error: ${e.message}")
                e.printStackTrace()
                ApplicationManager.getApplication().invokeLater {
                    showAttachError(project, processInfo, e.message ?: "Unknown error")
                }
            }
        }
    }

    /** Start IntelliJ Platform debugger using LLDBDebugProcess. */
    private fun startDebugSession(project: Project, processInfo: ProcessInfo) {
        try {
            // Environment variables passed to LLDBDebugProcess
            // HDC_UTID: device id (emulator IP for emulators)
            val envVars = mapOf(
                "HDC_UTID" to processInfo.deviceId,
                "OHOS_BUNDLE_NAME" to processInfo.packageName,
            )

            pluginDbgPrintln("\n========== [Attach step 1] environment ==========")
            pluginDbgPrintln("[Attach step 1] export HDC_UTID=${processInfo.deviceId}  (device id / emulator IP for lldb)")
            pluginDbgPrintln("========== [Attach step 1] done ==========\n")

            // Use IntelliJ Platform XDebuggerManager to start session
            val debuggerManager = XDebuggerManager.getInstance(project)

            // Create execution environment
            val executionEnvironment = createExecutionEnvironment(project, processInfo)

            // Start debug session and pass envVars for LLDBDebugProcess to use
            debuggerManager.startSessionAndShowTab(
                "Attach to ${processInfo.packageName} (${processInfo.pid})",
                object : XDebugProcessStarter() {
                    override fun start(session: XDebugSession): XDebugProcess {
                        return LLDBDebugProcess(session, processInfo.pid, envVars)
                    }
                },
                executionEnvironment
            )

            pluginDbgPrintln("[AttachDebuggerAction] ✓ debug session created, Debug UI open")

        } catch (e: Exception) {
            // This already runs on the UI thread, so the error is shown directly.
            showAttachError(project, processInfo, e.message ?: "Failed to start debug")
        }
    }

    /** Show Attach error notification. */
    private fun showAttachError(project: Project, processInfo: ProcessInfo, message: String) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup("HarmonyOS Device")
            .createNotification(
                "Attach Debugger Failed",
                "Failed to attach to ${processInfo.packageName}: $message",
                NotificationType.ERROR
            )
            .notify(project)
    }

    /**
     * Host-side path for `hdc file send`.
     * On Windows + emulator prefer x86_64; fall back to aarch64 if that binary is missing.
     * On Linux/macOS + emulator use aarch64.
     */
    private fun resolveHostLldbServerPathForPush(devEcoBase: String, deviceId: String): String {
        val os = System.getProperty("os.name").lowercase()
        val isWinHost = os.contains("win")
        val isEmulator = HarmonyDevice.fromDeviceId(deviceId.trim()).isEmulator
        val lldbDir = "$devEcoBase/sdk/default/hms/native/lldb"
        // The x86_64 binary is chosen only for an emulator on a Windows host. Every other
        // combination pushes aarch64.
        val primaryTriple = if (isWinHost && isEmulator) "x86_64-linux-ohos" else "aarch64-linux-ohos"
        // canonicalFile can throw on an unresolvable path. The raw joined path is used instead.
        val primary = try {
            File("$lldbDir/$primaryTriple/lldb-server").canonicalFile.absolutePath
        } catch (_: Exception) {
            "$lldbDir/$primaryTriple/lldb-server"
        }
        // Only the x86_64 choice is checked on disk. The aarch64 path is returned whether or not
        // it exists.
        if (isWinHost && isEmulator && !File(primary).isFile) {
            pluginDbgPrintln(
                "[Attach device prep] x86_64 lldb-server missing at $primary, falling back to aarch64",
            )
            return try {
                File("$lldbDir/aarch64-linux-ohos/lldb-server").canonicalFile.absolutePath
            } catch (_: Exception) {
                "$lldbDir/aarch64-linux-ohos/lldb-server"
            }
        }
        return primary
    }

    /**
     * Execute device-side debug setup command sequence:
     * 1. rm -f remove old lldb-server
     * 2. mkdir -p create directory (ensure exists, ignore if exists)
     * 3. hdc file send push lldb-server
     * 4. chmod 755 lldb-server
     * 5. aa attach -b bundleName
     * 6. aa process -a abilityName -b bundleName -D "lldb-server platform --listen unix-abstract:///lldb-server/platform.sock"
     *
     * @param deviceId Device ID
     * @param bundleName App bundle name
     * @param abilityName Ability name to start
     * @return true for success, false for failure
     */
    private fun executeDeviceDebugSetup(project: Project, deviceId: String, bundleName: String, abilityName: String): Boolean {
        // Resolve hdc and lldb-server paths from the configured DevEco path.
        val devEcoBase = DevEcoPathService.getInstance(project).getPathString()
        val hdcPath = "$devEcoBase/sdk/default/openharmony/toolchains/hdc"
        val lldbServerPath = resolveHostLldbServerPathForPush(devEcoBase, deviceId)

        pluginDbgPrintln("[Attach device prep] lldb-server (host, push src): $lldbServerPath")

        // If abilityName is empty, use default
        val actualAbilityName = if (abilityName.isBlank()) {
            pluginDbgPrintln("[Attach device prep] no Ability configured or blank, using default: EntryAbility")
            "EntryAbility"
        } else {
            abilityName
        }

        // Step name table (for logs): user-friendly name + expected output
        val stepNames = listOf(
            "[push lldb] remove old lldb-server on device (no output is OK)",
            "[push lldb] mkdir /data/local/tmp/debugserver (File exists is OK)",
            "[push lldb] push lldb-server to device (expect: FileTransfer finish, Size:..., File count = 1)",
            "[push lldb] chmod 755 lldb-server (no output is OK)",
            "[hdc attach app] aa attach -b $bundleName (expect: attach app debug successfully.)",
            "[run lldb-server] aa process start lldb-server (expect: start native process successfully.%)"
        )

        // Order matters. The directory must exist before send, chmod must follow send, and the app
        // is attached before lldb-server is started against it. rm -f and mkdir -p let a repeat
        // attach reuse the same directory.
        val commands = listOf(
            // 1. Remove old lldb-server
            listOf(hdcPath, "-t", deviceId, "shell", "rm", "-f", "/data/local/tmp/debugserver/lldb-server"),

            // 2. Create directory (ensure exists)
            listOf(hdcPath, "-t", deviceId, "shell", "mkdir", "-p", "/data/local/tmp/debugserver"),

            // 3. Push lldb-server to device
            listOf(hdcPath, "-t", deviceId, "file", "send", lldbServerPath, "/data/local/tmp/debugserver/"),

            // 4. Grant execute permission
            listOf(hdcPath, "-t", deviceId, "shell", "chmod", "755", "/data/local/tmp/debugserver/lldb-server"),

            // 5. hdc attach app
            listOf(hdcPath, "-t", deviceId, "shell", "aa", "attach", "-b", bundleName),

            // 6. Run lldb-server
            listOf(hdcPath, "-t", deviceId, "shell", "aa", "process",
                "-a", actualAbilityName,
                "-b", bundleName,
                "-D", "/data/local/tmp/debugserver/lldb-server platform --listen unix-abstract:///lldb-server/platform.sock")
        )

        pluginDbgPrintln("\n========== [Attach device prep] start (device=$deviceId, package=$bundleName, Ability=$actualAbilityName) ==========")

        // Stops at the first non-zero exit. Commands that already ran are not undone, so a pushed
        // binary may stay on the device.
        for ((index, cmd) in commands.withIndex()) {
            // stepNames only labels the log. Any command beyond its six entries is logged as "step
            // N".
            val stepDesc = if (index in stepNames.indices) stepNames[index] else "step ${index + 1}"
            pluginDbgPrintln("\n--- [Attach device prep ${index + 1}/${commands.size}] $stepDesc ---")
            pluginDbgPrintln("[Attach device prep] run: ${cmd.joinToString(" ")}")
            // stderr is merged into stdout and read to the end before waitFor. This way the child
            // cannot stall on a full, unread pipe.
            val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
            val processOutput = process.inputStream.bufferedReader().readText().trim()
            val exitCode = process.waitFor()

            pluginDbgPrintln("[Attach device prep] exit code: $exitCode")
            pluginDbgPrintln("[Attach device prep] output: ${processOutput.ifEmpty { "(no output)" }}")

            // Success is judged only by the exit code. The expected outputs listed in stepNames
            // are never checked.
            if (exitCode != 0) {
                pluginDbgPrintln("[Attach device prep] ✗ command failed, stopping")
                pluginDbgPrintln("========== [Attach device prep] end (failed) ==========\n")
                return false
            }

            pluginDbgPrintln("[Attach device prep] ✓ step OK")
        }

        pluginDbgPrintln("\n========== [Attach device prep] all steps done ==========\n")
        return true
    }

    /**
     * Create ExecutionEnvironment.
     *
     * Using temporary configuration for Attach mode.
     */
    private fun createExecutionEnvironment(project: Project, processInfo: ProcessInfo): ExecutionEnvironment {
        // Get configuration factory from HarmonyConfigurationType
        val configurationType = HarmonyConfigurationType()
        // Only the first factory of the type is used.
        val configurationFactory = configurationType.configurationFactories[0]

        // Create RunManager and settings
        val runManager = RunManager.getInstance(project)
        // createConfiguration does not register the settings with RunManager, so attaching leaves
        // no saved run configuration.
        val settings = runManager.createConfiguration(
            "Attach to ${processInfo.packageName}",
            configurationFactory
        )

        // Configure as Attach mode
        val config = settings.configuration as HarmonyRunConfiguration
        config.configOptions.deviceId = processInfo.deviceId
        config.configOptions.bundleName = processInfo.packageName
        // The configuration is marked "attach" so it can be told apart from a launch
        // configuration.
        config.configOptions.debugMode = "attach"

        // Create ExecutionEnvironment
        val executor = DefaultDebugExecutor.getDebugExecutorInstance()

        // This environment is only handed to startSessionAndShowTab. It does not run the
        // configuration.
        return ExecutionEnvironmentBuilder.create(executor, settings).build()
    }
}
