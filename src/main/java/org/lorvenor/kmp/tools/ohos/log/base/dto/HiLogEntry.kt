/*
 * Holds one log line's fields as strings; each defaults to empty, so callers may set only some.
 */
package org.lorvenor.kmp.tools.ohos.log.base.dto

data class HiLogEntry(
    val date: String = "",
    val time: String = "",
    val pid: String = "",
    val tid: String = "",
    val level: String = "",
    val domain: String = "",
    val tag: String = "",
    val message: String = "",
    val packageName: String = "",
)
