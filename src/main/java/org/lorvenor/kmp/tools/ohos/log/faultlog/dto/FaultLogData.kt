/*
 * Project-level service holding the fault-log widgets and option state. Callers such as the
 * checker record updates through the change methods, which set itemChanged or filterChanged.
 * Readers poll existOptionChanged and clear the flags with resetItemChanged or resetChanged. The
 * widget fields are lateinit and must be assigned before use.
 */
package org.lorvenor.kmp.tools.ohos.log.faultlog.dto

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import javax.swing.JTextPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

@Service(Service.Level.PROJECT)
class FaultLogData(
    val project: Project
) {

    /**
     * Reading any of these before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var deviceComboBox: ComboBox<String>
    lateinit var tree: JTree
    lateinit var root: DefaultMutableTreeNode
    lateinit var textArea: JTextPane


    /**
     * The checker fills this with each device name as both key and value.
     */
    val deviceOptionsCache = mutableMapOf<String, String>()

    val deviceOptions: Map<String, String>
        get() = deviceOptionsCache

    val deviceTexts: List<String>
        get() = deviceOptions.keys.toList()

    var deviceSelectItem = ""

    var hiDumperListSize = 0

    var itemChanged = false

    var filterChanged = false

    fun unlink() {
        deviceSelectItem = ""
        hiDumperListSize = 0
        itemChanged = true
        filterChanged = true
    }

    fun deviceChanged() {
        itemChanged = true
    }

    fun deviceSelectedChanged(newDeviceSelectItem: String) {
        deviceSelectItem = newDeviceSelectItem
        filterChanged = true
    }

    /**
     * When the stored size is -1, the new size is recorded without raising filterChanged.
     */
    fun hiDumperListSizeChanged(newHiDumperListSize: Int) {
        if (hiDumperListSize != -1) {
            filterChanged = true
        }
        hiDumperListSize = newHiDumperListSize
    }

    fun existOptionChanged(): Boolean {
        return itemChanged || filterChanged
    }

    fun resetItemChanged() {
        itemChanged = false
    }

    fun resetChanged() {
        itemChanged = false
        filterChanged = false
    }

    /**
     * True whenever device differs from the current selection, including when nothing is selected
     * yet.
     */
    fun existSelectionChanged(device: String): Boolean {
        return !deviceSelectItem.equals(device)
    }

    companion object {

        fun getInstance(project: Project): FaultLogData {
            return project.getService<FaultLogData>(FaultLogData::class.java)
        }
    }
}
