/*
 * Holds one device's name as a value with data-class equality and copying.
 */
package org.lorvenor.kmp.tools.ohos.log.base.dto

data class DeviceEntry(
    val name: String,
)
