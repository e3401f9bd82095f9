/*
 * Exposes the one shared icon that the tool window factory sets on the sync tool window in init.
 */
package org.lorvenor.kmp.tools.ohos.sync.ui

import com.intellij.icons.AllIcons
import javax.swing.Icon

/**
 * 侧栏图标使用 [AllIcons.Toolbar.Unknown]。
 */
object OhosHarmonySyncIcons {
    @JvmField
    val UNKNOWN: Icon = AllIcons.Toolbar.Unknown
}
