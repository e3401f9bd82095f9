/*
 * Identifies one device process by device, PID and package, and displays as "package (pid)".
 */
package org.lorvenor.kmp.tools.ohos.debugger.actions

/**
 * Process information data class
 */
data class ProcessInfo(
    val deviceId: String,
    val pid: String,
    val packageName: String
) {
    override fun toString(): String = "$packageName ($pid)"
}
