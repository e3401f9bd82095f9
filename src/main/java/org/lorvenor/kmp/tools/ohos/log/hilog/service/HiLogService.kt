/*
 * Prints parsed hilog entries as fixed-width text lines, matches them against a search string and
 * picks a style from the level. Prefix plus suffix make one line that ends in a newline.
 */
package org.lorvenor.kmp.tools.ohos.log.hilog.service

import java.util.Locale
import javax.swing.text.Style
import org.lorvenor.kmp.tools.ohos.log.base.dto.HiLogEntry
import org.lorvenor.kmp.tools.ohos.log.base.service.BaseService
import org.lorvenor.kmp.tools.ohos.log.util.LogStyleUtil

object HiLogService : BaseService<HiLogEntry>() {

    override fun genPrefix(hiLogEntry: HiLogEntry): String {
        // Columns are left-aligned and padded to 21, 15, 33 and 23 characters with two spaces
        // between them. Longer values are not cut, so they push the later columns to the right.
        return "%-21s  %-15s  %-33s  %-23s  ".format(
            "${hiLogEntry.date} ${hiLogEntry.time}",
            "${hiLogEntry.pid}-${hiLogEntry.tid}",
            "${hiLogEntry.domain}/${hiLogEntry.tag}",
            hiLogEntry.packageName
        )
    }

    override fun genSuffix(hiLogData: HiLogEntry): String {
        return "%-7s".format(hiLogData.level) + hiLogData.message + "\n"
    }

    override fun filterSearch(hiLogData: HiLogEntry, search: String): Boolean {
        // Fields are joined as in the prefix, so a query like "37400-1511" matches across the
        // joint. The match is case-insensitive, and an empty search matches every entry.
        val lSearch = search.lowercase(Locale.getDefault())
        return (hiLogData.date.plus(" ").plus(hiLogData.time)
            .lowercase(Locale.getDefault())
            .contains(lSearch)
                || hiLogData.pid.plus("-").plus(hiLogData.tid)
            .lowercase(Locale.getDefault())
            .contains(lSearch)
                || hiLogData.domain.plus("/").plus(hiLogData.tag)
            .lowercase(Locale.getDefault())
            .contains(lSearch)
                || hiLogData.packageName.lowercase(Locale.getDefault())
            .contains(lSearch)
                || hiLogData.level.lowercase(Locale.getDefault())
            .contains(lSearch)
                || hiLogData.message.lowercase(Locale.getDefault())
            .contains(lSearch))
    }

    override fun getLineStyle(hiLogData: HiLogEntry): Style {
        // F shares the error style with E. Any other level falls back to the plain style.
        return when (hiLogData.level) {
            "W" -> LogStyleUtil.warnStyle
            "E", "F" -> LogStyleUtil.errorStyle
            else -> LogStyleUtil.originStyle
        }
    }
}
