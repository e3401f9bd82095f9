/*
 * Turns single lines of command output into HiDumperList rows. One parser reads
 * whitespace-separated table columns, and the others read dash-separated file names. Lines that do
 * not fit the shape yield null instead of throwing.
 */
package org.lorvenor.kmp.tools.ohos.log.faultlog.parser

import org.lorvenor.kmp.tools.ohos.log.base.dto.HiDumperList

object HiDumperListParser {
    fun parseTable(line: String): HiDumperList? {
        return try {
            val result = mutableListOf<String>()
            val parts = line.split(Regex("\\s+"))

            // Columns 0 and 1 are joined into one time field. Columns 2 to 4 are copied as they
            // are, and column 5 onward forms the last field. For example, "a b c d e p q" gives "a
            // b", c, d, e, "p q".
            if (parts.size >= 6) {
                val time = parts[0] + " " + parts[1]
                result.add(time)
                result.add(parts[2])
                result.add(parts[3])
                result.add(parts[4])
                result.add(parts[5])

                if (parts.size > 6) {
                    val mergedProcessName = parts.subList(5, parts.size).joinToString(" ")
                    result[4] = mergedProcessName
                }

                HiDumperList(type = HiDumperList.TYPE_LIST, result[0], result[1], result[2], result[3], result[4])
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun parseService(line: String): HiDumperList? {
        return parseByFileName(line, HiDumperList.TYPE_SERVICE)
    }

    fun parseDir(line: String): HiDumperList? {
        return parseByFileName(line, HiDumperList.TYPE_DIR)
    }

    /**
     * Each returned row is built from the line as follows: a timestamp taken from the fourth
     * dash-separated field, the literal "True", the first field, the whole line, and the second
     * field.
     */
    fun parseByFileName(line: String, type: Int): HiDumperList? {
        return try {
            val result = mutableListOf<String>()
            val parts = line.split("-")

            if (parts.size >= 4) {
                // The first 14 characters of the fourth field are read as yyyyMMddHHmmss and
                // turned into "yyyy-MM-dd HH:mm:ss". A shorter field throws, and the catch returns
                // null.
                val date = parts[3].substring(0, 4) + '-' + parts[3].substring(4, 6) + '-' +
                        parts[3].substring(6, 8)
                val time = parts[3].substring(8, 10) + ':' + parts[3].substring(10, 12) + ':' +
                        parts[3].substring(12, 14)

                result.add("$date $time")
                result.add("True")
                result.add(parts[0])
                result.add(line)
                result.add(parts[1])

                HiDumperList(type = type, result[0], result[1], result[2], result[3], result[4])
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
