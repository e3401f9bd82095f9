/*
 * Carries one record's time, foreground, reason, record id and process name as strings, with an
 * integer type whose named values sit in the companion.
 */
package org.lorvenor.kmp.tools.ohos.log.base.dto

data class HiDumperList(
    val type: Int,
    val time: String,
    val foreground: String,
    val reason: String,
    val recordId: String,
    val processName: String,
){
    companion object {
        const val TYPE_LIST = 0
        const val TYPE_SERVICE = 1
        const val TYPE_DIR = 2
    }
}
