/*
 * Shows an action-group popup of devices and keeps it matched to DeviceService. When the set of
 * connected device IDs changes, the open popup is cancelled and a new one is built. openPopup
 * creates the popup, records the current ID set and registers one service listener. The popup's
 * close hook drops that listener unless the close came from a rebuild. The closures share four
 * local variables: the current popup, the listener, the last ID set and the reopen flag.
 */
@file:JvmName("SelectDeviceMenuActionKt")

package org.lorvenor.kmp.tools.ohos.device

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import java.awt.Component

/**
 * Shows a device list popup and rebuilds its actions when the connected device set changes.
 */
fun showDevicePopupFollowingServiceState(
    project: Project,
    deviceService: DeviceService,
    dataContext: DataContext,
    anchor: Component?,
    title: String?,
    buildGroup: (DeviceService) -> DefaultActionGroup,
) {
    // Nothing is shown for a disposed project; the service listener checks the same condition
    // before rebuilding.
    if (project.isDisposed) return
    var currentPopup: JBPopup? = null
    var listener: (() -> Unit)? = null
    // Only a change in this set of IDs starts a rebuild; other changes to devices or to the
    // selection leave the open popup as it is.
    var lastIds = deviceService.getConnectedDevices().map { it.deviceId }.toSet()
    // True only while a popup is being cancelled for a rebuild; the close hook then leaves
    // listener removal to the following openPopup call.
    var reopenInProgress = false

    fun removeListener() {
        val l = listener ?: return
        deviceService.removeListener(l)
        listener = null
    }

    fun openPopup() {
        // Each open first unregisters the listener from the previous popup, so repeated rebuilds
        // do not stack listeners on the service.
        removeListener()
        val popup = if (title.isNullOrEmpty()) {
            JBPopupFactory.getInstance().createActionGroupPopup(
                null,
                buildGroup(deviceService),
                dataContext,
                JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                false,
            )
        } else {
            JBPopupFactory.getInstance().createActionGroupPopup(
                title,
                buildGroup(deviceService),
                dataContext,
                JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                false,
            )
        }
        currentPopup = popup
        // Sets the baseline that later change checks for this popup are compared against.
        lastIds = deviceService.getConnectedDevices().map { it.deviceId }.toSet()

        val onServiceChanged: () -> Unit = service@{
            if (project.isDisposed) return@service
            val p = currentPopup ?: return@service
            if (p.isDisposed) return@service
            val newIds = deviceService.getConnectedDevices().map { it.deviceId }.toSet()
            // For example, IDs {A,B} followed by {A,B} are ignored, while {A} differs, so lastIds
            // becomes {A} and a rebuild is queued.
            if (newIds == lastIds) return@service
            lastIds = newIds
            // The cancel and reopen run later on the UI thread, and ModalityState.any() lets them
            // run even while a modal dialog is open. The popup is checked again because it may
            // have closed in the meantime.
            ApplicationManager.getApplication().invokeLater({
                val existing = currentPopup
                if (project.isDisposed || existing == null || existing.isDisposed) return@invokeLater
                reopenInProgress = true
                try {
                    existing.cancel()
                } finally {
                    reopenInProgress = false
                }
                openPopup()
            }, ModalityState.any())
        }
        listener = onServiceChanged
        deviceService.addListener(onServiceChanged)

        popup.addListener(object : JBPopupListener {
            // A close by the user clears currentPopup and unregisters the listener; a close caused
            // by a rebuild keeps it for openPopup to remove.
            override fun onClosed(event: LightweightWindowEvent) {
                currentPopup = null
                if (!reopenInProgress) {
                    removeListener()
                }
            }
        })

        if (anchor != null) {
            popup.showUnderneathOf(anchor)
        } else {
            popup.showInBestPositionFor(dataContext)
        }
    }

    openPopup()
}

/**
 * A disabled entry that does nothing when chosen, so an empty device list still shows one
 * explanatory line.
 */
fun createNoDevicesPlaceholderAction(): AnAction =
    object : AnAction("No Devices Connected") {
        override fun actionPerformed(e: AnActionEvent) {}

        override fun update(e: AnActionEvent) {
            e.presentation.isEnabled = false
        }

        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    }
