/*
 * Turns one line of hilog text into a HiLogEntry and maps the process id to a package name through
 * the caller's map. A line with fewer than seven fields gives a default HiLogEntry().
 */
package org.lorvenor.kmp.tools.ohos.log.hilog.parser

import org.lorvenor.kmp.tools.ohos.log.base.dto.HiLogEntry

object HiLogParser {
    /**
     * Format as below:
     * 09-26 10:40:20.118 37400  1511  W HodorLibraryManager: pkg: com.yandex.browser.huawei
     */
    fun parse(
        line: String,
        pid2PackageMap: Map<String, String>
    ): HiLogEntry {
        // Trimming first stops leading spaces from making an empty first token. The limit of 7
        // keeps spaces inside the message, so the doc example gives date 09-26, time 10:40:20.118,
        // pid 37400, tid 1511 and level W.
        val parts = line.trim().split("\\s+".toRegex(), limit = 7)
        if (parts.size >= 7) {
            val date = parts[0]
            val time = parts[1]
            val pid = parts[2]
            val packageName = if (pid2PackageMap.containsKey(pid)) {
                // A pid that maps to null gets the same "pid-<pid>" label as a pid missing from
                // the map.
                pid2PackageMap[pid] ?: "pid-$pid"
            } else {
                "pid-$pid"
            }
            val tid = parts[3]
            val level = parts[4]
            val domainTagPart = parts[5].removeSuffix(":")
            val domainTag = domainTagPart.split("/")
            // A token with no slash, like HodorLibraryManager, is used as both domain and tag.
            val domain = if (domainTag.size >= 2) domainTag[0] else domainTagPart
            val tag = if (domainTag.size >= 2) domainTag[1] else domainTagPart
            val message = parts[6]

            return HiLogEntry(
                date = date,
                time = time,
                pid = pid,
                tid = tid,
                level = level,
                domain = domain,
                tag = tag,
                message = message,
                packageName = packageName
            )
        }

        return HiLogEntry()
    }
}
