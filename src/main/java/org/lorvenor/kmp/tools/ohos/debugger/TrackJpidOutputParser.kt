package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.diagnostic.Logger
import org.lorvenor.kmp.tools.ohos.debugger.actions.ProcessInfo

/**
 * Parser for `hdc track-jpid` output
 */
object TrackJpidOutputParser {
    private val logger = Logger.getInstance(TrackJpidOutputParser::class.java)

    /**
     * Parses a `hdc track-jpid` line of the form `PID BUNDLE_NAME` (whitespace separated).
     *
     * Everything after the PID is taken as the bundle name.
     */
    fun parsePidPackageLine(deviceId: String, line: String): ProcessInfo? {
        val t = line.trim()
        if (t.isEmpty()) return null
        // limit = 2 keeps inner spaces in the bundle name: "1234  com.example.app" gives pid
        // "1234", name "com.example.app".
        val parts = t.split(Regex("\\s+"), limit = 2)
        if (parts.size < 2) return null
        val pid = parts[0]
        // Lines whose first token is not all digits, such as headers, are skipped.
        if (!pid.all { it.isDigit() }) return null
        val packageName = parts[1].trim()
        if (packageName.isEmpty()) return null
        return ProcessInfo(
            deviceId = deviceId,
            pid = pid,
            packageName = packageName
        )
    }

    /**
     * Parses multi-line `track-jpid` output, deduping by PID.
     */
    fun parse(deviceId: String, lines: List<String>): List<ProcessInfo> {
        return try {
            // Insertion order is kept; a repeated PID keeps its first position but takes the later
            // line's info.
            val byPid = LinkedHashMap<String, ProcessInfo>()
            for (line in lines) {
                val info = parsePidPackageLine(deviceId, line) ?: continue
                byPid[info.pid] = info
            }
            byPid.values.toList()
        } catch (e: Exception) {
            // Any failure drops the whole batch and yields an empty list.
            logger.error(
                "Failed to parse track-jpid lines: ${lines.joinToString()}",
                e
            )
            emptyList()
        }
    }
}
