/*
 * Adds an IDE action that shows which HarmonyOS device is selected and opens a popup of connected
 * devices. During update it reads the selection from DeviceService to set the action's label. On
 * click it passes a group builder to the shared popup helper, which calls the builder again
 * whenever the set of connected devices changes. Each device entry in that group writes its device
 * back to the service as the selection.
 */
package org.lorvenor.kmp.tools.ohos.device

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.DumbAware
import java.awt.Component

class SelectDeviceMenuAction : AnAction(), DumbAware {

    /**
     * The update call runs on a background thread, and it only reads service state.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.project
        // Without a project there is no DeviceService to query, so the action is hidden.
        if (project == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }
        e.presentation.isEnabledAndVisible = true
        val selected = DeviceService.getInstance(project).getSelectedDevice()
        e.presentation.text = if (selected != null) {
            "HarmonyOS Device: ${selected.displayName}"
        } else {
            "HarmonyOS Device Selector"
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val deviceService = DeviceService.getInstance(project)
        // When a component is present, the popup is placed under it; otherwise the helper places
        // it from the data context.
        val anchor = e.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT) as? Component

        showDevicePopupFollowingServiceState(
            project = project,
            deviceService = deviceService,
            dataContext = e.dataContext,
            anchor = anchor,
            title = "HarmonyOS Devices",
        ) { ds ->
            val group = DefaultActionGroup()
            // The builder reads the service passed to it rather than a captured list, so each
            // rebuild shows the current devices and selection.
            val devices = ds.getConnectedDevices()
            val selected = ds.getSelectedDevice()
            if (devices.isEmpty()) {
                group.add(createNoDevicesPlaceholderAction())
            } else {
                for (device in devices) {
                    // The selected entry is found by equality with the stored selection, and only
                    // that entry gets the trailing check mark.
                    val isSelected = device == selected
                    val title = if (isSelected) "${device.displayName}  ✓" else device.displayName
                    group.add(object : AnAction(title, null, device.getIcon()) {
                        override fun actionPerformed(event: AnActionEvent) {
                            // Choosing an entry only stores the selection in the service; the next
                            // update call relabels the action from it.
                            ds.setSelectedDevice(device)
                        }

                        override fun getActionUpdateThread(): ActionUpdateThread =
                            ActionUpdateThread.BGT
                    })
                }
            }
            group
        }
    }
}
