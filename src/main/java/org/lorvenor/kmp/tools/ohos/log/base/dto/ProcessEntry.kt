/*
 * Pairs a process id with its command, both kept as strings.
 */
package org.lorvenor.kmp.tools.ohos.log.base.dto

data class ProcessEntry(
    val pid: String,
    val cmd: String,
)
