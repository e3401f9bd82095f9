/*
 * Mutable holder for a level name; reading it before assignment throws.
 */
package org.lorvenor.kmp.tools.ohos.log.base.dto

internal class LogLevelEntry {
    lateinit var name: String
}
