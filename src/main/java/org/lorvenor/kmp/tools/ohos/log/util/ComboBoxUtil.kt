package org.lorvenor.kmp.tools.ohos.log.util

import com.intellij.openapi.ui.ComboBox
import javax.swing.DefaultComboBoxModel

object ComboBoxUtil {

    fun generate(items: List<String>): ComboBox<String> = ComboBox(DefaultComboBoxModel(items.toTypedArray()))

    /**
     * Replaces the items; the selection falls to the first item and callers re-select.
     */
    fun update(comboBox: ComboBox<String>, items: List<String>) {
        comboBox.model = DefaultComboBoxModel(items.toTypedArray())
    }
}
