/*
 * Base class for formatting and filtering log entries one at a time. Subclasses can override hooks
 * for the prefix, suffix, search match and line style. Helper methods read a combo box's selected
 * text and look up its value in a map.
 */
package org.lorvenor.kmp.tools.ohos.log.base.service

import com.intellij.openapi.ui.ComboBox
import javax.swing.text.Style
import org.lorvenor.kmp.tools.ohos.log.util.LogStyleUtil

open class BaseService<T> {

    open fun genPrefix(entry: T): String = ""

    open fun genSuffix(entry: T): String = "$entry\n"

    open fun filterSearch(entry: T, search: String): Boolean = entry.toString().contains(search, ignoreCase = true)

    open fun getLineStyle(entry: T): Style = LogStyleUtil.originStyle

    fun getValueByText(text: String, map: Map<String, String>): String {
        var value = ""
        if (text.isNotEmpty()) {
            // Text that is not in the map falls back to the first entry's value, e.g. "x" with
            // {"a"->"1"} gives "1"; empty text or an empty map gives an empty string.
            value = map[text] ?: map.entries.firstOrNull()?.value ?: ""
        }
        return value
    }

    fun getComboBoxText(comboBox: ComboBox<String>): String {
        return comboBox.selectedItem as? String ?: ""
    }

    fun getComboBoxVal(comboBox: ComboBox<String>, map: Map<String, String>): String {
        return getValueByText(getComboBoxText(comboBox), map)
    }

    fun getComboBoxPair(comboBox: ComboBox<String>, map: Map<String, String>): Pair<String,String> {
        val text = getComboBoxText(comboBox)
        return text to getValueByText(text, map)
    }

}
