/*
 * Project-level service holding the HiLog controls, the device and package caches, the selected
 * filter values and a set of change flags. Setters such as deviceFilterChanged store a value and
 * raise its flag. existItemChanged and existFilterChanged report pending flags, and the reset
 * methods clear them, so a consumer checks and then resets. It also owns the running hilog process
 * and its reader thread, which are replaced as a pair.
 */
package org.lorvenor.kmp.tools.ohos.log.hilog.dto

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBPanel
import javax.swing.JTextField
import javax.swing.JTextPane

@Service(Service.Level.PROJECT)
class HiLogData(val project: Project) {

    companion object {

        /**
         * Returns the single instance for this project from the platform's service container.
         */
        fun getInstance(project: Project): HiLogData {
            return project.getService(HiLogData::class.java)
        }

        /**
         * Each level maps to the letters from that level up to fatal; insertion order makes
         * getLogLevelTexts list Debug first and Fatal last.
         */
        fun getLogLevelOptions(): Map<String, String> {
            return mutableMapOf(
                "Debug" to "f,e,w,i,d",
                "Info" to "f,e,w,i",
                "Warn" to "f,e,w",
                "Error" to "f,e",
                "Fatal" to "f",
            )
        }

        fun getLogLevelTexts(): List<String> {
            return getLogLevelOptions().keys.toList()
        }
    }

    /**
     * These lateinit fields throw if read before they are assigned, and HiLogOptionChecker.check
     * reads the combo boxes and the search field.
     */
    lateinit var panel: JBPanel<JBPanel<*>>

    lateinit var deviceComboBox: ComboBox<String>
    lateinit var packageComboBox: ComboBox<String>
    lateinit var logLevelComboBox: ComboBox<String>
    lateinit var searchField: JTextField

    lateinit var textArea: JTextPane

    /**
     * Holds device names mapped to themselves, and is filled only when the set of devices changes.
     */
    val deviceOptionsCache: MutableMap<String, String> = mutableMapOf()
    /**
     * Maps each device name to its package options; packageOptions and pid2PackageOptions read the
     * entry for deviceItem, or an empty map if there is none.
     */
    val deviceDetailCache: MutableMap<String, DeviceRelativeInfo> = mutableMapOf()
    val deviceOptions: Map<String, String>
        get() = deviceOptionsCache
    val deviceTexts: List<String>
        get() = deviceOptionsCache.keys.toList()
    val packageOptions: Map<String, String>
        get() {
            val deviceRelativeInfoCache = deviceDetailCache[deviceItem]
            return deviceRelativeInfoCache?.package2PidOptions ?: mapOf()
        }
    val packageTexts: List<String>
        get() = packageOptions.keys.toList()

    val pid2PackageOptions: Map<String, String>
        get() {
            val deviceRelativeInfoCache = deviceDetailCache[deviceItem]
            return deviceRelativeInfoCache?.pid2PackageOptions ?: mapOf()
        }

    var deviceItem: String = ""
    var packageItem: String = ""
    var logLevelItem: String = ""
    var searchText: String = ""

    /**
     * The list flags mean the option lists need redrawing, and the filter flags mean the selected
     * values changed.
     */
    var deviceListChanged = false
    var packageListChanged = false
    var deviceFilterChanged = false
    var packageFilterChanged = false
    var logLevelFilterChanged = false
    var searchTextFilterChanged = false

    /**
     * Marked volatile so that a process or thread set on one thread is visible to others.
     */
    @Volatile
    var hiLogProcess: Process? = null

    @Volatile
    var hiLogThread: Thread? = null

    /**
     * Clears the device and package selections and raises every flag, so consumers refresh; the
     * caches are left to the caller.
     */
    fun unlink() {
        this.deviceItem = ""
        this.packageItem = ""
        this.deviceListChanged = true
        this.packageListChanged = true
        this.deviceFilterChanged = true
        this.packageFilterChanged = true
        this.logLevelFilterChanged = true
        this.searchTextFilterChanged = true
    }

    fun notifyDeviceListChanged() {
        this.deviceListChanged = true
        this.packageListChanged = true
    }

    fun deviceFilterChanged(newDeviceItem: String) {
        this.deviceItem = newDeviceItem
        this.deviceFilterChanged = true
    }

    // A changed package list is reported through the device list flag
    fun packageItemChanged() {
        this.deviceListChanged = true
    }

    fun packageFilterChanged(newPackageItem: String) {
        this.packageItem = newPackageItem
        this.packageFilterChanged = true
    }

    fun logLevelFilterChanged(newLogLevelItem: String) {
        this.logLevelItem = newLogLevelItem
        this.logLevelFilterChanged = true
    }

    fun searchTextChanged(newSearchText: String) {
        this.searchText = newSearchText
        this.searchTextFilterChanged = true
    }

    fun existItemChanged(): Boolean {
        return this.deviceListChanged || this.packageListChanged
    }

    fun existFilterChanged(): Boolean {
        return this.deviceFilterChanged || this.packageFilterChanged || this.logLevelFilterChanged || this.searchTextFilterChanged
    }

    fun resetListChanged() {
        this.deviceListChanged = false
        this.packageListChanged = false
    }

    fun resetFilterChanged() {
        this.deviceFilterChanged = false
        this.packageFilterChanged = false
        this.logLevelFilterChanged = false
        this.searchTextFilterChanged = false
    }

    // Stops the running hilog process and its reader thread
    fun closeHiLogQuery() {
        // Destroys the process before interrupting the reader, and both references are cleared
        // even when already null.
        hiLogProcess?.destroyForcibly()
        this.hiLogProcess = null
        hiLogThread?.interrupt()
        this.hiLogThread = null
    }

    fun startHiLogQuery(process: Process, thread: Thread) {
        // Closes any earlier pair first, so only one process and thread are ever tracked.
        closeHiLogQuery()
        this.hiLogProcess = process
        this.hiLogThread = thread
    }
}
