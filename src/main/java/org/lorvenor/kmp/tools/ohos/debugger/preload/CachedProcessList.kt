/*
 * Pairs a device's process list with its capture time and status. isStale turns true after 10000
 * ms and isExpired after 300000 ms, and both are recomputed from the clock on every read.
 */
package org.lorvenor.kmp.tools.ohos.debugger.preload

import org.lorvenor.kmp.tools.ohos.debugger.actions.ProcessInfo

/**
 * Cached process list of a device (from track-jpid).
 */
data class CachedProcessList(
    val processes: List<ProcessInfo>,
    val timestamp: Long,
    val status: CacheStatus,
    val deviceName: String = "",
) {
    val isExpired: Boolean
        get() = System.currentTimeMillis() - timestamp > 5 * 60 * 1000L // 5 minutes

    val isStale: Boolean
        get() = System.currentTimeMillis() - timestamp > 10 * 1000L // 10 seconds
}
