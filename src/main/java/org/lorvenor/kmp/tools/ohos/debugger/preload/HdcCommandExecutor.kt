package org.lorvenor.kmp.tools.ohos.debugger.preload

import com.intellij.openapi.diagnostic.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.lorvenor.kmp.tools.ohos.debugger.TrackJpidOutputParser
import org.lorvenor.kmp.tools.ohos.debugger.actions.ProcessInfo

/**
 * Runs HDC commands.
 */
class HdcCommandExecutor(
    private val hdcPath: String,
) {
    private val logger = Logger.getInstance(HdcCommandExecutor::class.java)
    /**
     * Two worker threads shared by all calls, released only by shutdown.
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Runs track-jpid on the device and parses its output.
     *
     * @param deviceId target device
     * @param timeoutSeconds how long to wait for the output
     * @return the parsed processes, from the lines read before any timeout
     */
    fun executeTrackJpid(deviceId: String, timeoutSeconds: Int = 10): List<ProcessInfo> {
        // Each part is a separate argument, so a device id needs no shell quoting.
        val command =
            listOf(
                hdcPath,
                "-t",
                deviceId,
                "track-jpid",
            )

        logger.debug("Executing command: ${command.joinToString(" ")}")

        val processBuilder = ProcessBuilder(command)
        // If start throws, nothing has been opened yet, so no cleanup is needed.
        val process = processBuilder.start()

        val outputLines = Collections.synchronizedList(mutableListOf<String>())
        val reader = BufferedReader(InputStreamReader(process.inputStream))

        try {
            // Read on a worker thread so a blocking readLine() can be bounded by the timeout.
            val readerFuture =
                executorService.submit {
                    try {
                        // At most 256 lines are kept; reading stops earlier at end of stream.
                        val maxLines = 256
                        for (lineCount in 0 until maxLines) {
                            val line = reader.readLine() ?: break // EOF
                            outputLines.add(line)
                            logger.debug("Read line ${lineCount + 1}: $line")
                        }
                    } catch (e: Exception) {
                        // Read errors are only logged; the lines read so far are still parsed.
                        logger.warn("Error reading output", e)
                    }
                }

            try {
                // A successful get also makes the worker's writes to outputLines visible to this
                // thread.
                readerFuture.get(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            } catch (_: TimeoutException) {
                logger.warn("Track-jpid command timeout for device $deviceId after ${timeoutSeconds}s - this is normal if no debuggable process is running")
                // Cancelling interrupts the worker; the finally block then kills the process and
                // closes the stream, ending any blocked readLine.
                readerFuture.cancel(true)
            }
        } finally {
            // track-jpid keeps running, so always terminate it: destroy() -> waitFor(timeout) -> destroyForcibly().
            try {
                process.destroy()
                // Allows 500 ms for a normal exit before forcing termination.
                process.waitFor(500, TimeUnit.MILLISECONDS)
                if (process.isAlive) {
                    logger.debug("Process still alive, forcing termination")
                    process.destroyForcibly()
                }
            } catch (e: Exception) {
                logger.warn("Error terminating process", e)
            }
            try {
                reader.close()
            } catch (e: Exception) {
                logger.warn("Error closing reader", e)
            }
        }

        // On timeout, the lines read before the process was terminated are parsed.
        return TrackJpidOutputParser.parse(deviceId, synchronized(outputLines) { outputLines.toList() })
    }

    /**
     * Shuts down the worker threads.
     */
    fun shutdown() {
        executorService.shutdown()
        try {
            // Waits up to 5 seconds for running reads, then interrupts them.
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow()
            }
        } catch (_: InterruptedException) {
            executorService.shutdownNow()
        }
    }
}
