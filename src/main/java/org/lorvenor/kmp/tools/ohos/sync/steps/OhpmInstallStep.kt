/*
 * Runs the HarmonyOS package manager's install command as a sync step. checkStatus probes the tool
 * by running it with --version, and execute runs install inside the HarmonyOS project directory.
 * Both choose the launcher by testing whether the lowercased os.name contains "win", and both turn
 * launch failures into failure results that point at local.deveco.path. execute collects the
 * process output through an OSProcessHandler listener into two buffers, then blocks on a latch
 * until the process terminates or ten minutes pass. IOExceptions and other Exceptions raised while
 * launching or waiting are returned as failure results rather than thrown.
 */
package org.lorvenor.kmp.tools.ohos.sync.steps

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.steps.OhosSyncStep.StepResult
import com.intellij.openapi.util.Key
import java.io.IOException
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Step to run "ohpm install" in the HarmonyOS project directory.
 */
class OhpmInstallStep : OhosSyncStep {

    companion object {
        private val LOG = Logger.getInstance(OhpmInstallStep::class.java)
        /**
         * Upper bound on how long execute waits for install; once it passes, the process is
         * destroyed and a timeout failure is returned.
         */
        private const val TIMEOUT_MINUTES = 10L
    }

    override fun getStepName(): String = "OHPM Install"

    override fun checkStatus(project: Project, ohosProjectPath: Path): StepResult {
        return try {
            val os = System.getProperty("os.name").lowercase(Locale.ROOT)
            // Any OS name containing "win" after lowercasing selects ohpm.bat; every other name
            // runs the bare ohpm command.
            val isWindows = os.contains("win")
            val ohpmCheck = if (isWindows) {
                GeneralCommandLine("ohpm.bat", "--version")
            } else {
                GeneralCommandLine("ohpm", "--version")
            }
            val process = ohpmCheck.createProcess()
            // Only the exit code is used here; the probe's output is never read, and any non-zero
            // code counts as a failure.
            val exitCode = process.waitFor()
            if (exitCode == 0) {
                StepResult.success()
            } else {
                StepResult.failure(
                    "ohpm command not found or not working",
                    "Please ensure DevEco Studio is installed correctly and 'local.deveco.path' in local.properties points to the correct installation path."
                )
            }
        } catch (e: IOException) {
            // ohpm command not found - provide user-friendly message
            val errorMsg = e.message ?: ""
            // These message fragments are treated as "executable missing" and produce the setup
            // hint; any other IOException shows its own message instead.
            val userMsg = if (errorMsg.contains("No such file or directory") ||
                errorMsg.contains("error=2") ||
                errorMsg.contains("error=193")) {
                "ohpm command not found. DevEco Studio may not be installed, or its tools are not in PATH.\n" +
                "Please configure 'local.deveco.path' in local.properties to point to your DevEco Studio installation."
            } else {
                "Failed to run ohpm: ${e.message}"
            }
            StepResult.failure("ohpm not available", userMsg)
        } catch (e: Exception) {
            // Generic error handling
            StepResult.failure(
                "ohpm command not available",
                "Error: ${e.message}\nPlease ensure DevEco Studio is installed and ohpm is in PATH."
            )
        }
    }

    override fun execute(project: Project, ohosProjectPath: Path): StepResult {
        LOG.info("Executing ohpm install in: $ohosProjectPath")

        return try {
            val os = System.getProperty("os.name").lowercase(Locale.ROOT)
            val isWindows = os.contains("win")
            val commandLine = if (isWindows) {
                GeneralCommandLine("ohpm.bat", "install")
            } else {
                GeneralCommandLine("ohpm", "install")
            }.apply {
                // The HarmonyOS project directory becomes the working directory, so ohpm installs
                // for that project.
                workDirectory = ohosProjectPath.toFile()
            }

            // Both buffers are appended from the handler's listener callbacks and are read only
            // after the latch has been released.
            val output = StringBuilder()
            val errorOutput = StringBuilder()
            val latch = CountDownLatch(1)
            // Stays -1 unless processTerminated overwrites it, so a run that never reports
            // termination cannot pass as success.
            var exitCode = -1

            val processHandler = OSProcessHandler(commandLine)
            processHandler.addProcessListener(object : ProcessAdapter() {
                override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                    val text = event.text
                    when {
                        // Only STDERR text goes to errorOutput; stdout and every other output type
                        // land in output.
                        ProcessOutputTypes.STDERR == outputType -> {
                            errorOutput.append(text)
                        }
                        else -> {
                            output.append(text)
                        }
                    }
                }

                // Records the exit code before counting down, so the waiting thread sees the final
                // value once await returns.
                override fun processTerminated(event: ProcessEvent) {
                    exitCode = event.exitCode
                    latch.countDown()
                }
            })

            // The listener is attached before startNotify, so no text or termination event can
            // arrive before it is registered.
            processHandler.startNotify()
            val completed = try {
                // Returns false if ten minutes pass without processTerminated releasing the latch.
                latch.await(TIMEOUT_MINUTES, TimeUnit.MINUTES)
            } catch (e: InterruptedException) {
                processHandler.destroyProcess()
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers to observe.
                Thread.currentThread().interrupt()
                return StepResult.failure(
                    "ohpm install was interrupted",
                    "The install was cancelled before it finished"
                )
            }

            if (!completed) {
                processHandler.destroyProcess()
                return StepResult.failure(
                    "ohpm install timed out",
                    "Process exceeded $TIMEOUT_MINUTES minutes timeout"
                )
            }

            // On success the details carry stdout only; on failure they carry both stdout and
            // stderr.
            if (exitCode == 0) {
                StepResult.success(
                    "ohpm install completed successfully",
                    output.toString()
                )
            } else {
                StepResult.failure(
                    "ohpm install failed with exit code $exitCode",
                    "Output: $output\nError: $errorOutput"
                )
            }

        } catch (e: IOException) {
            // Logs the full exception, then maps "No such file or directory" and error=2 messages
            // to the same setup hint used by checkStatus.
            LOG.error("Error executing ohpm install", e)
            // Provide user-friendly error message
            val friendlyMsg = if (e.message?.contains("No such file or directory") == true ||
                e.message?.contains("error=2") == true) {
                "ohpm command not found. DevEco Studio may not be installed, or its tools are not in PATH.\n" +
                "Please configure 'local.deveco.path' in local.properties to point to your DevEco Studio installation."
            } else {
                "Failed to run ohpm: ${e.message}"
            }
            StepResult.failure(
                "Failed to execute ohpm install",
                friendlyMsg
            )
        } catch (e: Exception) {
            // Any other exception is logged and reported with its raw message.
            LOG.error("Error executing ohpm install", e)
            StepResult.failure(
                "Failed to execute ohpm install",
                "Error: ${e.message}"
            )
        }
    }
}
