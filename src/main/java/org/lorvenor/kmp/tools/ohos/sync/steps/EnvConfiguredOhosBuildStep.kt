/*
 * Installs dependencies and syncs a HarmonyOS project by running the tools inside a DevEco Studio
 * installation directly. checkStatus only checks that the DevEco path resolves, and execute
 * assumes it does. execute builds one environment map (SDK variables, colour output turned off,
 * PATH prefixed with the SDK tool folders) and reuses it for two commands in a fixed order: `ohpm
 * install --all`, then node running hvigorw.js with `--sync`. Each command goes through
 * runCommand, which echoes to the project's sync console, hands the process handler to the sync
 * service, and blocks until the process exits or times out. The first failure is returned, so
 * hvigor runs only after ohpm succeeds.
 */
package org.lorvenor.kmp.tools.ohos.sync.steps

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectSyncService
import org.lorvenor.kmp.tools.ohos.sync.OhpmProcessOutputConsoleFilter
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncConsole
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 使用配置好的环境变量直接调用 DevEco Studio 内部的命令行工具
 */
class EnvConfiguredOhosBuildStep : OhosSyncStep {
    companion object {
        private val LOG = Logger.getInstance(EnvConfiguredOhosBuildStep::class.java)
        /**
         * The timeout applies to each runCommand call separately, so execute can block for up to
         * 40 minutes in total.
         */
        private const val TIMEOUT_MINUTES = 20L // 构建超时时间

        /**
         * 返回文件绝对路径，若不以指定后缀结尾（忽略大小写）则追加该后缀
         */
        private fun windowsExecutablePath(file: File, requiredSuffix: String): String {
            val path = file.absolutePath
            val suffix = requiredSuffix.lowercase()
            // The comparison ignores case, but an appended suffix keeps the caller's casing:
            // "C:\dev\ohpm.BAT" with ".bat" is returned unchanged, while "C:\dev\node" with ".exe"
            // becomes "C:\dev\node.exe".
            return if (path.lowercase().endsWith(suffix)) path else path + requiredSuffix
        }
    }

    override fun getStepName(): String = "HarmonyOS Build & Sync"

    override fun checkStatus(project: Project, ohosProjectPath: Path): OhosSyncStep.StepResult {
        val devEcoPath = OhosProjectPath.getDevEcoPath(project)
        if (devEcoPath == null) {
            // Only the path lookup is checked here; missing ohpm, node or hvigorw.js under that
            // path are reported later by execute.
            return OhosSyncStep.StepResult.failure("DevEco Studio path not found", "Please configure 'local.deveco.path' in local.properties or install DevEco Studio in default location.")
        }
        return OhosSyncStep.StepResult.success()
    }

    override fun execute(project: Project, ohosProjectPath: Path): OhosSyncStep.StepResult {
        // Precondition: checkStatus must have succeeded for this project; if the path does not
        // resolve, `!!` throws NullPointerException here instead of returning a failure result.
        val devEcoPath = OhosProjectPath.getDevEcoPath(project)!!
        val sdkHome = devEcoPath.toString()
        // Any os.name containing "win" in any case selects the Windows file names and folder
        // layout below.
        val isWindows = System.getProperty("os.name").lowercase().contains("win")

        // 准备环境变量
        val environment = mutableMapOf<String, String>().apply {
            put("SDK_HOME", sdkHome)
            // SDK_HOME is the installation root, while DEVECO_SDK_HOME points at its sdk
            // subfolder.
            put("DEVECO_SDK_HOME", "$sdkHome${File.separator}sdk")
            // 禁用 ANSI 颜色
            put("NO_COLOR", "1")
            put("FORCE_COLOR", "0")
        }

        // 注入路径变量 (sdk, jbr, node, ohpm, hvigor)
        val extraPath = if (isWindows) {
            // On Windows the JBR binaries sit in jbr\bin and node.exe sits directly in tools\node.
            listOf(
                "$sdkHome${File.separator}sdk",
                "$sdkHome${File.separator}jbr${File.separator}bin",
                "$sdkHome${File.separator}tools${File.separator}node",
                "$sdkHome${File.separator}tools${File.separator}ohpm${File.separator}bin",
                "$sdkHome${File.separator}tools${File.separator}hvigor${File.separator}bin"
            ).joinToString(File.pathSeparator)
        } else {
            // Elsewhere the JBR binaries are under jbr/Contents/Home/bin and node is under
            // tools/node/bin.
            listOf(
                "$sdkHome/sdk",
                "$sdkHome/jbr/Contents/Home/bin",
                "$sdkHome/tools/node/bin",
                "$sdkHome/tools/ohpm/bin",
                "$sdkHome/tools/hvigor/bin"
            ).joinToString(File.pathSeparator)
        }

        val currentPath = System.getenv("PATH") ?: ""
        // The SDK folders are prepended so that their tools take precedence over same-named tools
        // already on PATH; if PATH is unset, the value ends with a bare separator.
        environment["PATH"] = "$extraPath${File.pathSeparator}$currentPath"

        // ==========================================
        // 步骤 1: 运行 ohpm install
        // ==========================================
        val ohpmBinName = if (isWindows) "ohpm.bat" else "ohpm"
        // ohpm is located by absolute path rather than through PATH, so its existence can be
        // checked before anything runs.
        val ohpmBin = File("$sdkHome${File.separator}tools${File.separator}ohpm${File.separator}bin${File.separator}$ohpmBinName")

        if (!ohpmBin.exists()) {
            val msg = "ohpm command not found.\nExpected location: ${ohpmBin.absolutePath}\nPlease verify that DevEco Studio is installed correctly and 'local.deveco.path' in local.properties points to the correct DevEco Studio installation path."
            LOG.warn(msg)
            return OhosSyncStep.StepResult.failure("ohpm not found", msg)
        }

        val ohpmCommand = if (isWindows) {
            // For "ohpm.bat" the suffix is already present, so the absolute path is used
            // unchanged.
            listOf(windowsExecutablePath(ohpmBin, ".bat"), "install", "--all")
        } else {
            listOf(ohpmBin.absolutePath, "install", "--all")
        }

        val ohpmResult = runCommand(project, ohosProjectPath, ohpmCommand, environment, "ohpm install")
        if (!ohpmResult.success) {
            return ohpmResult
        }

        // ==========================================
        // 步骤 2: 运行 hvigor sync
        // ==========================================
        val nodeBinName = if (isWindows) "node.exe" else "node"
        // This must match the node folder added to PATH for each platform, or nodeBin would point
        // at a missing file.
        val nodeDir = if (isWindows) "tools${File.separator}node" else "tools/node/bin"
        val nodeBin = File("$sdkHome${File.separator}$nodeDir${File.separator}$nodeBinName")

        // hvigorw.js is run by the bundled node, not through the project's hvigorw wrapper
        // scripts.
        val hvigorJsPath = "$sdkHome${File.separator}tools${File.separator}hvigor${File.separator}bin${File.separator}hvigorw.js"
        val hvigorJsFile = File(hvigorJsPath)

        if (!nodeBin.exists()) {
             val msg = "Node.js not found.\nExpected location: ${nodeBin.absolutePath}\nPlease verify that DevEco Studio is installed correctly and 'local.deveco.path' in local.properties points to the correct DevEco Studio installation path."
             LOG.warn(msg)
             return OhosSyncStep.StepResult.failure("node not found", msg)
        }
        
        if (!hvigorJsFile.exists()) {
            val msg = "hvigorw.js not found.\nExpected location: ${hvigorJsFile.absolutePath}\nPlease verify that DevEco Studio is installed correctly."
            LOG.warn(msg)
            return OhosSyncStep.StepResult.failure("hvigorw.js not found", msg)
        }

        val hvigorCommand = if (isWindows) {
            listOf(windowsExecutablePath(nodeBin, ".exe"), hvigorJsPath, "--sync", "-p", "product=default", "--analyze=normal", "--parallel")
        } else {
            listOf(nodeBin.absolutePath, hvigorJsPath, "--sync", "-p", "product=default", "--analyze=normal", "--parallel")
        }

        // The hvigor result becomes the step's result as it is, with success details taken from
        // stdout.
        return runCommand(project, ohosProjectPath, hvigorCommand, environment, "hvigor sync")
    }

    /**
     * 运行命令具体的实现
     */
    private fun runCommand(
        project: Project, 
        workDir: Path, 
        command: List<String>, 
        env: Map<String, String>, 
        desc: String
    ): OhosSyncStep.StepResult {
        LOG.info("Executing $desc in: $workDir")
        val console = project.getService(OhosSyncConsole::class.java)
        console.show()
        console.printlnTimestamped("Executing: $desc", ConsoleViewContentType.NORMAL_OUTPUT)
        console.printlnTimestamped("Command: ${command.joinToString(" ")}", ConsoleViewContentType.NORMAL_OUTPUT)
        console.printlnTimestamped("Working Directory: $workDir", ConsoleViewContentType.NORMAL_OUTPUT)

        try {
            val commandLine = GeneralCommandLine(command)
            commandLine.workDirectory = workDir.toFile()
            // Entries from env are added on top of the environment the command line already
            // carries, so PATH and the SDK variables replace any inherited values.
            commandLine.environment.putAll(env)
            
            val output = StringBuilder()
            val errorOutput = StringBuilder()
            // The latch is counted down once, in processTerminated; the calling thread blocks on
            // it below.
            val latch = CountDownLatch(1)
            // exitCode stays -1 unless processTerminated runs; it is read only after the latch has
            // been released.
            var exitCode = -1

            // 过滤 console 输出
            val outputFilter = OhpmProcessOutputConsoleFilter { line, type ->
                 console.print(line, type)
            }

            val processHandler = OSProcessHandler(commandLine)
            project.getService(OhosProjectSyncService::class.java).setProcessHandler(processHandler)

            processHandler.addProcessListener(object : ProcessAdapter() {
                override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                    val text = event.text
                    // Every output type other than STDERR, including system messages from the
                    // handler, is collected into output; both buffers feed the failure details.
                    if (ProcessOutputTypes.STDERR == outputType) {
                        errorOutput.append(text)
                    } else {
                        output.append(text)
                    }
                    // 转发到 console
                    outputFilter.onChunk(text, ProcessOutputTypes.STDERR == outputType)
                }

                override fun processTerminated(event: ProcessEvent) {
                    // The filter's remaining buffered text is flushed before the latch is
                    // released, so it reaches the console before the finish message is printed.
                    outputFilter.flushTail()
                    exitCode = event.exitCode
                    latch.countDown()
                }
            })

            // The listener is attached before startNotify, so no early output or termination event
            // is missed.
            processHandler.startNotify()
            
            // 等待完成
            val completed = try {
                // await returns false when the timeout elapses without the process terminating.
                latch.await(TIMEOUT_MINUTES, TimeUnit.MINUTES)
            } catch (e: InterruptedException) {
                processHandler.destroyProcess()
                // The interrupt flag is restored so that callers further up can still see the
                // cancellation.
                Thread.currentThread().interrupt()
                return OhosSyncStep.StepResult.failure("$desc was interrupted", "The process was cancelled before it finished")
            }
            
            if (!completed) {
                // The process is destroyed on timeout; a late processTerminated callback can still
                // run, but the result has already been returned.
                processHandler.destroyProcess()
                console.printlnTimestamped("Process timed out after $TIMEOUT_MINUTES minutes", ConsoleViewContentType.ERROR_OUTPUT)
                return OhosSyncStep.StepResult.failure("$desc timed out", "Process exceeded $TIMEOUT_MINUTES minutes timeout")
            }
            
            return if (exitCode == 0) {
                console.printlnTimestamped("$desc finished successfully.", ConsoleViewContentType.SYSTEM_OUTPUT)
                OhosSyncStep.StepResult.success("$desc completed successfully", output.toString())
            } else {
                console.printlnTimestamped("$desc failed with exit code $exitCode", ConsoleViewContentType.ERROR_OUTPUT)
                OhosSyncStep.StepResult.failure("$desc failed with exit code $exitCode",
                    "Command: ${commandLine.commandLineString}\nOutput: $output\nError: $errorOutput")
            }

        } catch (e: IOException) {
            LOG.error("Error executing $desc", e)
            val cmdName = command.firstOrNull() ?: desc
            // Messages mentioning "No such file or directory" or "error=2" are treated as a
            // missing executable; for example, "Cannot run program ... error=2" produces the
            // not-found hint naming command.first().
            val friendlyMsg = if (e.message?.contains("No such file or directory") == true || e.message?.contains("error=2") == true) {
                "'$cmdName' command not found. Please check that DevEco Studio is installed correctly and 'local.deveco.path' in local.properties is configured properly.\nDetail: ${e.message}"
            } else {
                "Failed to run '$cmdName': ${e.message}"
            }
            console.printlnTimestamped(friendlyMsg, ConsoleViewContentType.ERROR_OUTPUT)
            return OhosSyncStep.StepResult.failure("Failed to execute $desc", friendlyMsg)
        } catch (e: Exception) {
            LOG.error("Error executing $desc", e)
            console.printlnTimestamped("Exception: ${e.message}", ConsoleViewContentType.ERROR_OUTPUT)
            // Any other exception is reported using only its message.
            return OhosSyncStep.StepResult.failure("Failed to execute $desc", "Error: ${e.message}")
        }
    }
}
