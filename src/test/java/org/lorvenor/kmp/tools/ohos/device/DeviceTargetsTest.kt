/*
 * Checks the device list that DeviceService builds from hdc's target list, by rewriting the
 * targets file in the device state folder. polled writes the given lines and reads the names
 * CmdQueryService.getTargets returns. It then asks the service to refresh and waits up to 5 s
 * until the service's connected device ids equal those names. The test covers an Unauthorized
 * entry, a selected device that disappears, and an empty list.
 */
package org.lorvenor.kmp.tools.ohos.device

import com.intellij.idea.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.lorvenor.kmp.tools.ohos.harmonySample
import org.lorvenor.kmp.tools.ohos.log.base.service.CmdQueryService
import java.io.File

class DeviceTargetsTest {
    @Test
    fun `list targets drops Unauthorized devices and the Empty marker, names emulators by ip and port, and moves the selection off a gone device`(@TempDir dir: File) {
        val ide = StandInIde.start(harmonySample(dir))
        ide.run("wait")
        val targets = File(System.getenv("HDC_STATE_DIR"), "targets")
        val service = DeviceService.getInstance(ide.project)
        fun polled(lines: String): List<String> {
            targets.writeText(lines)
            val names = CmdQueryService.getTargets().map { it.name }
            service.afterDevEcoPathRefresh("")
            val end = System.currentTimeMillis() + 5000
            while (service.getConnectedDevices().map { it.deviceId } != names && System.currentTimeMillis() < end) Thread.sleep(100)
            return names
        }
        // The Unauthorized line is dropped, leaving two targets.
        assertEquals(listOf("localhost:5557", "FMR0223C13000649"), polled("localhost:5557\nFMR0223C13000649\nFMR0223C13000650 Unauthorized\n"))
        assertEquals(listOf("Emulator (localhost:5557)" to true, "Device (FMR0223C13000649)" to false),
            service.getConnectedDevices().map { it.displayName to it.isEmulator })
        // Selects the FMR device, which the next poll removes.
        service.setSelectedDevice(service.getConnectedDevices()[1])
        assertEquals(listOf("127.0.0.1:5555"), polled("127.0.0.1:5555\n"))
        // Once the selected device is gone, the selection moves to the remaining emulator.
        assertEquals("127.0.0.1:5555", service.getSelectedDevice()?.deviceId)
        assertEquals(listOf<String>(), polled(""))
        assertEquals(listOf<HarmonyDevice>(), service.getConnectedDevices())
        // With no devices left, there is no selection.
        assertNull(service.getSelectedDevice())
    }
}
