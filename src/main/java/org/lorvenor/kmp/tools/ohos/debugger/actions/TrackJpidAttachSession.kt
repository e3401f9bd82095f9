/*
 * Runs one long-lived `hdc -t <deviceId> track-jpid` child process for a device and, on a daemon
 * thread, feeds each line of its merged stdout/stderr to a StreamingPidLineAccumulator, which
 * reports process-list snapshots to onSnapshot. The process and the reader start in the
 * constructor, so reading begins as soon as the object exists. close() sets the shared volatile
 * flag, ends the process and then waits a bounded time for the reader thread.
 */
package org.lorvenor.kmp.tools.ohos.debugger.actions

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import org.lorvenor.kmp.tools.ohos.device.HarmonyDevice

/**
 * 独立常驻 `hdc track-jpid` 进程，供 Attach 钉选使用。
 *
 * @param onSnapshot 交给 [StreamingPidLineAccumulator]，由其回调进程列表快照。
 */
internal class TrackJpidAttachSession(
    hdcPath: String,
    private val device: HarmonyDevice,
    private val onSnapshot: (List<ProcessInfo>) -> Unit,
) : AutoCloseable {

    /**
     * Written by close() and read by the reader thread; volatile so the loop sees the change.
     */
    @Volatile
    private var closed = false
    private val hdcProcess: Process
    private val accumulator: StreamingPidLineAccumulator
    private val readerThread: Thread

    init {
        hdcProcess = ProcessBuilder(hdcPath, "-t", device.deviceId, "track-jpid")
            .redirectErrorStream(true)
            .start()
        println("[track-jpid] session start deviceId=${device.deviceId} display=${device.displayName}")
        accumulator = StreamingPidLineAccumulator(device.deviceId, onSnapshot)
        readerThread = thread(isDaemon = true, name = "track-jpid-${device.deviceId}") {
            try {
                BufferedReader(
                    InputStreamReader(hdcProcess.inputStream, StandardCharsets.UTF_8),
                ).use { reader ->
                    while (!closed) {
                        // readLine returns null when the process output ends, for example after
                        // close() destroys the process, which ends the loop.
                        val line = reader.readLine() ?: break
                        // Checked again after the blocking read so a line that arrives during
                        // close() is not passed to the accumulator.
                        if (closed) break
                        accumulator.consumeLine(line)
                    }
                }
            } catch (e: Exception) {
                // Stream errors are likely once close() has killed the process, so only ends that
                // happen while the session is still open are logged.
                if (!closed) {
                    println("[track-jpid] reader ended device=${device.deviceId}: ${e.message}")
                }
            }
        }
    }

    override fun close() {
        closed = true
        try {
            hdcProcess.destroy()
            // Gives the process 400 ms to exit after a normal destroy before forcing it to stop.
            if (!hdcProcess.waitFor(400, TimeUnit.MILLISECONDS)) {
                if (hdcProcess.isAlive) {
                    hdcProcess.destroyForcibly()
                }
            }
        } catch (_: Exception) {
        }
        try {
            readerThread.join(2000)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt()
        }
    }
}
