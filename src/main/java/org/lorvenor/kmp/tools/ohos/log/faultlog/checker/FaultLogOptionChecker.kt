/*
 * Reconciles the project's FaultLogData with the connected devices. An empty list clears the cache
 * and unlinks. A changed list replaces the cache and flags a device change. After that, a
 * selection that is still present only refreshes the service list size, and a blank or missing
 * selection falls back to the first device.
 */
package org.lorvenor.kmp.tools.ohos.log.faultlog.checker

import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.log.base.dto.DeviceEntry
import org.lorvenor.kmp.tools.ohos.log.base.service.CmdQueryService
import org.lorvenor.kmp.tools.ohos.log.faultlog.dto.FaultLogData

object FaultLogOptionChecker {

    fun check(project: Project, targets: List<DeviceEntry>) {
        val faultLogData = FaultLogData.getInstance(project)
        // An empty argument means the targets are queried here instead.
        val newTargets = targets.ifEmpty { CmdQueryService.getTargets() }
        if (newTargets.isEmpty()) {
            faultLogData.deviceOptionsCache.clear()
            faultLogData.unlink()
            return
        }
        val entryOptions = newTargets.associate { it.name to it.name }
        // Map equality compares content, so the same names in a different order raise no change.
        if (entryOptions != faultLogData.deviceOptionsCache) {
            faultLogData.deviceOptionsCache.clear()
            faultLogData.deviceOptionsCache.putAll(entryOptions)
            faultLogData.deviceChanged()
        }
        var deviceSelectItemResult = faultLogData.deviceSelectItem
        if (deviceSelectItemResult.isNotBlank()) {
            // The selected device is still connected: only refresh the list size
            if (newTargets.any { it.name == deviceSelectItemResult }) {
                val hiDumperList = CmdQueryService.getServiceHiDumperList(deviceSelectItemResult)
                if (hiDumperList.size != faultLogData.hiDumperListSize) {
                    faultLogData.hiDumperListSizeChanged(hiDumperList.size)
                }
                return
            }
        }
        // Reached when nothing is selected or the selected device is gone. newTargets is non-empty
        // here, so index 0 exists.
        deviceSelectItemResult = newTargets[0].name
        faultLogData.deviceSelectedChanged(deviceSelectItemResult)
    }
}
