/*
 * Extracts the pid and command from one line of process-listing output.
 */
package org.lorvenor.kmp.tools.ohos.log.faultlog.parser

import org.lorvenor.kmp.tools.ohos.log.base.dto.ProcessEntry

object ProcessParser {
    fun parse(line: String): ProcessEntry? {
        if (!line.isBlank()) {
            val processParts = line.trim().split("\\s+".toRegex())
            if (processParts.size >= 8) {
                val pid = processParts[1]
                // Columns from index 7 onward are rejoined so commands containing spaces stay
                // whole; lines with fewer than eight columns return null.
                val cmd = processParts.subList(7, processParts.size).joinToString(" ")
                return  ProcessEntry(pid = pid, cmd = cmd)
            }
        }
        return null
    }
}
