/*
 * Collects `track-jpid` output lines for one device into a map keyed by PID, so a repeated PID
 * replaces its earlier entry. Every line the parser accepts calls emit with the full current list,
 * and only changes in list size are logged.
 */
package org.lorvenor.kmp.tools.ohos.debugger.actions

import org.lorvenor.kmp.tools.ohos.debugger.TrackJpidOutputParser

/**
 * 与 [TrackJpidOutputParser] 配合：按 `track-jpid` 进程 PID 合并行并生成快照。
 */
internal class StreamingPidLineAccumulator(
    private val deviceId: String,
    private val emit: (List<ProcessInfo>) -> Unit
) {
    private val byPid = mutableMapOf<String, ProcessInfo>()
    private var rawLineLogCount = 0
    private var loggedFirstParsed = false

    private var lastEmittedSize = -1

    fun consumeLine(line: String) {
        // Raw-line logging stops after 30 lines to limit console output.
        if (rawLineLogCount < 30) {
            rawLineLogCount++
            println("[track-jpid raw][$deviceId] $line")
        }
        val p = TrackJpidOutputParser.parsePidPackageLine(deviceId, line) ?: return
        if (!loggedFirstParsed) {
            loggedFirstParsed = true
            println("[track-jpid parsed][$deviceId] pid=${p.pid} package=${p.packageName}")
        }
        byPid[p.pid] = p
        val snapshot = byPid.values.toList()
        // Only the size is compared, so a PID whose package changes is still emitted but not
        // logged.
        if (snapshot.size != lastEmittedSize) {
            lastEmittedSize = snapshot.size
            println(
                "[track-jpid emit][$deviceId] snapshotSize=$lastEmittedSize -> " +
                    snapshot.joinToString { "${it.pid}:${it.packageName}" },
            )
        }
        emit(snapshot)
    }
}
