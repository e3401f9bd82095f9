/*
 * Holds per-device request counts, load timing and cache hit rate as an immutable value.
 */
package org.lorvenor.kmp.tools.ohos.debugger.preload

data class CacheStatistics(
    val deviceId: String,
    val totalRequests: Int,
    val successCount: Int,
    val failureCount: Int,
    val averageLoadTime: Long,
    val lastUpdateTime: Long,
    val cacheHitRate: Double,
)
