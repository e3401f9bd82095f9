package org.lorvenor.kmp.tools.ohos.device

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.lorvenor.kmp.tools.ohos.log.base.hdc.CmdExecutor
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService

/**
 * Connected HarmonyOS devices, polled from `hdc list targets`, and the device the user selected.
 */
@Service(Service.Level.PROJECT)
class DeviceService(private val project: Project) : Disposable {

    companion object {
        private val LOG = Logger.getInstance(DeviceService::class.java)
        private const val POLL_SECONDS = 2L

        fun getInstance(project: Project): DeviceService = project.getService(DeviceService::class.java)
    }

    @Volatile
    private var devices: List<HarmonyDevice> = emptyList()

    @Volatile
    private var selected: HarmonyDevice? = null

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    private val poller = AppExecutorUtil.getAppScheduledExecutorService()
        .scheduleWithFixedDelay(::poll, 0, POLL_SECONDS, TimeUnit.SECONDS)

    /** The last polled list; cheap enough for the dispatch thread. */
    fun getConnectedDevices(): List<HarmonyDevice> = devices

    fun getSelectedDevice(): HarmonyDevice? = selected

    fun setSelectedDevice(device: HarmonyDevice) {
        if (device == selected) return
        selected = device
        fireChanged()
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.removeIf { it === listener }
    }

    /** The DevEco path changed: the next poll, run now, asks the new hdc. */
    fun afterDevEcoPathRefresh(previousPath: String) {
        LOG.info("DevEco path changed from '$previousPath'; polling devices with ${DevEcoPathService.getInstance(project).getHdcPath()}")
        AppExecutorUtil.getAppExecutorService().execute(::poll)
    }

    @Synchronized
    private fun poll() {
        if (project.isDisposed) return
        val hdc = DevEcoPathService.getInstance(project).getHdcPath()
        // Parsed as CmdQueryService.getTargets: "[Empty]" means none, unauthorized devices are unusable.
        val ids = if (File(hdc).canExecute()) CmdExecutor.query(hdc, "list", "targets") else emptyList()
        val polled = ids.map { it.trim() }
            .filter { it.isNotEmpty() && it != "[Empty]" && !it.contains("Unauthorized") }
            .map { HarmonyDevice.fromDeviceId(it) }
        var changed = polled != devices
        devices = polled
        // A selection that is gone falls back to the first connected device.
        if (selected == null || selected !in polled) {
            val fallback = polled.firstOrNull()
            changed = changed || fallback != selected
            selected = fallback
        }
        if (changed) fireChanged()
    }

    private fun fireChanged() {
        listeners.forEach { it() }
    }

    override fun dispose() {
        poller.cancel(false)
    }
}
