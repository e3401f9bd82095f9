/*
 * Launches the HarmonyOS project's hvigorw wrapper script as an OS process, captures its stdout
 * and stderr, and waits up to a fixed timeout for it to exit, returning everything in a
 * HvigorResult. runHvigorSync only forwards to runHvigorCommand with "--sync" and the sync flag
 * set. runHvigorCommand builds the command line and attaches a listener that fills two buffers and
 * releases a latch when the process terminates, then blocks the calling thread on that latch.
 * Interruption, timeout and launch errors come back as a failed result with exit code -1 instead
 * of being thrown.
 */
package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Hvigor 命令执行工具类
 */
object HvigorCommandUtils {
    private val LOG = Logger.getInstance(HvigorCommandUtils::class.java)
    /**
     * Upper bound on how long the calling thread blocks; when it passes, the process is destroyed.
     */
    private const val TIMEOUT_MINUTES = 15L

    /**
     * 执行 hvigor 命令结果
     */
    data class HvigorResult(
        val success: Boolean,
        val exitCode: Int,
        val output: String,
        val errorOutput: String
    )

    /**
     * 运行 hvigor 命令
     *
     * @param hvigorCommand hvigor 命令参数，如 listOf("build")
     * @param project IntelliJ 项目
     * @param ohosProjectPath HarmonyOS 项目根目录
     * @param isSync 是否为项目同步场景
     * @return 执行结果
     */
    fun runHvigorCommand(
        hvigorCommand: List<String>,
        project: Project,
        ohosProjectPath: Path,
        isSync: Boolean = false
    ): HvigorResult {
        LOG.info("Running hvigor command: ${hvigorCommand.joinToString(" ")}")

        return try {
            // 确定 hvigorw 脚本名称（Windows 使用 .bat）
            val isWindows = System.getProperty("os.name").lowercase().contains("windows")
            // Both script names are resolved against the project root, so the wrapper must sit
            // directly in that directory.
            val hvigorScript = if (isWindows) {
                ohosProjectPath.resolve("hvigorw.bat").toString()
            } else {
                ohosProjectPath.resolve("hvigorw").toString()
            }

            val commandLine = GeneralCommandLine()
            commandLine.exePath = hvigorScript
            commandLine.addParameters(hvigorCommand)
            commandLine.workDirectory = ohosProjectPath.toFile()
            // HVIGOR_SYNC tells the child process whether this is a sync run, and the two color
            // variables ask it to print plain text without color codes, so the captured output
            // holds no escape sequences.
            commandLine.environment["HVIGOR_SYNC"] = if (isSync) "true" else "false"
            commandLine.environment["NO_COLOR"] = "1"
            commandLine.environment["FORCE_COLOR"] = "0"

            val output = StringBuilder()
            val errorOutput = StringBuilder()
            // The listener runs on the handler's threads, so this latch is how the calling thread
            // learns that the process ended; exitCode keeps -1 unless processTerminated sets it.
            val latch = CountDownLatch(1)
            var exitCode = -1

            val processHandler = OSProcessHandler(commandLine)
            processHandler.addProcessListener(object : ProcessAdapter() {
                override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                    val text = event.text
                    // Every output type other than STDERR, including stdout and system messages,
                    // goes into output.
                    if (ProcessOutputTypes.STDERR == outputType) {
                        errorOutput.append(text)
                    } else {
                        output.append(text)
                    }
                }

                override fun processTerminated(event: ProcessEvent) {
                    exitCode = event.exitCode
                    latch.countDown()
                }
            })

            // The listener is registered before startNotify, so no early output or termination
            // event is missed.
            processHandler.startNotify()

            // 等待完成或超时
            val completed = try {
                // await returns true once the latch reaches zero and false when the timeout
                // expires first.
                latch.await(TIMEOUT_MINUTES, TimeUnit.MINUTES)
            } catch (e: InterruptedException) {
                processHandler.destroyProcess()
                // Restores the interrupt flag so that callers further up the stack still see the
                // interruption.
                Thread.currentThread().interrupt()
                return HvigorResult(false, -1, output.toString(), "Process interrupted")
            }
            if (!completed) {
                processHandler.destroyProcess()
                return HvigorResult(false, -1, output.toString(), "Process timed out after $TIMEOUT_MINUTES minutes")
            }

            // Success means exit code 0 only; for example, exit code 1 gives success=false along
            // with whatever stderr was captured.
            HvigorResult(
                exitCode == 0,
                exitCode,
                output.toString(),
                errorOutput.toString()
            )
        } catch (e: IOException) {
            LOG.error("Error running hvigor command", e)
            val message = e.message
            // If the launch error mentions a missing file (errno 2), the result gets a hint about
            // the hvigorw script; any other message is passed on as it is.
            val friendlyMsg = if (message != null && (message.contains("No such file or directory") || message.contains("error=2"))) {
                 "hvigorw script not found or not executable.\nExpected at: ${ohosProjectPath.resolve("hvigorw")}\nPlease ensure the HarmonyOS project is initialized correctly and hvigorw has execute permission."
            } else {
                 "Failed to run hvigor: ${e.message}"
            }
            HvigorResult(false, -1, "", friendlyMsg)
        } catch (e: Exception) {
            LOG.error("Error running hvigor command", e)
            HvigorResult(false, -1, "", "Exception: ${e.message}")
        }
    }

    /**
     * 运行 hvigor --sync 命令（用于项目同步）
     */
    fun runHvigorSync(project: Project, ohosProjectPath: Path): HvigorResult {
        return runHvigorCommand(listOf("--sync"), project, ohosProjectPath, isSync = true)
    }
}
