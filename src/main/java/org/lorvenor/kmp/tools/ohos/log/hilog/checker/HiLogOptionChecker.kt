/*
 * Keeps the project's HiLogData in step with the connected devices and with what the combo boxes
 * and search field currently show. It refreshes the device list, picks a valid device, then either
 * reuses or rebuilds that device's package and pid options. After that it syncs the package, log
 * level and search selections. HiLogData's change flags are raised only where a value actually
 * differs. If no device is found, it clears both caches and calls unlink.
 */
package org.lorvenor.kmp.tools.ohos.log.hilog.checker

import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.log.base.dto.DeviceEntry
import org.lorvenor.kmp.tools.ohos.log.base.service.CmdQueryService
import org.lorvenor.kmp.tools.ohos.log.hilog.dto.DeviceRelativeInfo
import org.lorvenor.kmp.tools.ohos.log.hilog.dto.HiLogData
import org.lorvenor.kmp.tools.ohos.log.hilog.service.HiLogService

object HiLogOptionChecker {

    fun check(project: Project, targets: List<DeviceEntry>, realTimeQuery: Boolean = true) {
        val data = HiLogData.getInstance(project)

        if (realTimeQuery) {
            // An empty targets list means every target reported by CmdQueryService is used.
            val actualTargets = targets.ifEmpty { CmdQueryService.getTargets() }

            if (actualTargets.isEmpty()) {
                data.deviceOptionsCache.clear()
                data.deviceDetailCache.clear()
                data.unlink()
                return
            }

            // Each device name maps to itself, and comparing against the cache keeps the list flag
            // down when the set of devices is unchanged.
            val deviceOptions = actualTargets.associate { it.name to it.name }
            if (deviceOptions != data.deviceOptionsCache) {
                data.deviceOptionsCache.clear()
                data.deviceOptionsCache.putAll(deviceOptions)
                data.notifyDeviceListChanged()
            }
        }

        if (data.deviceOptionsCache.isEmpty()) {
            return
        }
        var selectItem = HiLogService.getComboBoxText(data.deviceComboBox)
        // Text that is not a known device falls back to the first cached key, so deviceItem always
        // names a cached device after this step.
        if (!data.deviceOptionsCache.keys.stream().anyMatch { it == selectItem }) {
            selectItem = data.deviceOptionsCache.keys.toList()[0]
        }
        if (selectItem != data.deviceItem) {
            data.deviceFilterChanged(selectItem)
        }

        // Without a real-time query, a device already cached keeps its package list; a pending
        // device change sets packageItem to a timestamp string, so the package comparison further
        // down will most likely see a difference.
        if (!realTimeQuery && data.deviceDetailCache.containsKey(data.deviceItem)) {
            if (data.deviceFilterChanged) {
                data.packageItem = System.currentTimeMillis().toString()
                data.packageItemChanged()
            }
        } else {
            // Rebuilds the list with "None" and an empty pid first, then one entry per package
            // from getPackageMap.
            val cache = DeviceRelativeInfo()
            cache.addOption("None", "")
            val map = CmdQueryService.getPackageMap(data.deviceItem)
            if (map.isNotEmpty()) {
                for ((s, p) in map) {
                    cache.addOption(s, p.pid)
                }
            }

            // A new device gets an empty entry, so compareAndCopy fills it and reports a change.
            if (!data.deviceDetailCache.containsKey(data.deviceItem)) {
                data.deviceDetailCache[data.deviceItem] = DeviceRelativeInfo()
            }

            val deviceRelativeInfoCache = data.deviceDetailCache[data.deviceItem]
            if (deviceRelativeInfoCache != null && deviceRelativeInfoCache.compareAndCopy(cache)) {
                data.packageItemChanged()
            }
        }
        selectItem = HiLogService.getComboBoxText(data.packageComboBox)
        // Unknown text falls back to the first option, which is "None" because every list built
        // above starts with it.
        if (!data.packageTexts.stream().anyMatch { it == selectItem }) {
            selectItem = data.packageTexts[0]
        }
        if (selectItem != data.packageItem) {
            data.packageFilterChanged(selectItem)
        }

        // Log level and search text are taken as they are, and their flags are raised only on
        // change.
        selectItem = HiLogService.getComboBoxText(data.logLevelComboBox)
        if (data.logLevelItem != selectItem) {
            data.logLevelFilterChanged(selectItem)
        }

        selectItem = data.searchField.text
        if (data.searchText != selectItem) {
            data.searchTextChanged(selectItem)
        }
    }
}
