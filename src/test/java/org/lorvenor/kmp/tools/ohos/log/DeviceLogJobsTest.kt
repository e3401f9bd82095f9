/*
 * Drives the device selector and the Log tool window of a started StandInIde over the sample
 * project and device state. The popup lists both devices and keeps the choice. The HiLog tab lists
 * devices and packages, streams lines, and narrows them by level and search text. The FaultLog tab
 * shows faults as a tree, shows the selected record's detail and opens the linked source. Streamed
 * and asynchronous views are read with poll until the expected text appears.
 */
package org.lorvenor.kmp.tools.ohos.log

import com.intellij.idea.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.lorvenor.kmp.tools.ohos.harmonySample
import org.lorvenor.kmp.tools.ohos.poll
import java.io.File

class DeviceLogJobsTest {
    @Test
    fun `B6 B7 B8 the device popup, the HiLog stream and filters, the FaultLog tree and its source link`(@TempDir dir: File) {
        val ide = StandInIde.start(harmonySample(dir))
        ide.run("wait")
        // B6: both devices of the state folder; the choice is kept.
        val select = "org.lorvenor.kmp.tools.ohos.device.SelectDeviceMenuAction"
        ide.run("action $select")
        // The ✓ marks the currently selected device.
        assertTrue(ide.poll("popup") { "FMR" in it }.contains("popup HarmonyOS Devices: [Emulator (127.0.0.1:5555)  ✓, Device (FMR0223C13000649)]"))
        ide.run("popup \"Device (FMR\"")
        // Once the FMR device is chosen, the action's text names it.
        assertTrue(ide.run("action $select").startsWith("action HarmonyOS Device: Device (FMR0223C13000649):"))
        ide.run("popup")

        // B7: devices and packages listed, lines streamed, level and search narrow them.
        ide.run("toolwindow Log")
        assertTrue(ide.poll("console Log") { "onForeground" in it }.contains("com.example.notes        I      onForeground"))
        // Packages are listed with their pids in brackets, after a None entry.
        assertTrue(ide.run("combo Log Package:").startsWith("Package: [None, [12345] com.example.app, [12400] com.example.notes]"))
        assertTrue(ide.run("combo Log Device:").startsWith("Device: [127.0.0.1:5555, FMR0223C13000649] selected 127.0.0.1:5555"))
        ide.run("combo Log Level: Warn")
        // At Warn level only W and E lines remain. The substringAfter calls strip each line's
        // prefix up to the level column.
        assertEquals(listOf("items is empty", "TypeError: Cannot read property length of undefined"),
            ide.poll("console Log") { "TypeError" in it && "onCreate" !in it }.lines().filter { it.isNotBlank() }.map { it.substringAfter(" W      ").substringAfter(" E      ") })
        ide.run("field Log Search: TypeError")
        // A search for TypeError leaves exactly one non-blank line.
        assertEquals(1, ide.poll("console Log") { "TypeError" in it && "items" !in it }.lines().count { it.isNotBlank() })

        // B8: the fault list as a tree, the record's detail, and a link that opens the source at line:column.
        ide.run("toolwindow Log FaultLog")
        // The tree nests the package, then the fault type, then the record's time, which is
        // selected.
        assertEquals("com.example.app\n  jscrash\n    2024-09-26 10:40:20  <selected>\n", ide.poll("tree Log") { "selected" in it })
        assertTrue(ide.run("console Log").contains("Error message:Cannot read property length of undefined"))
        ide.run("click Log entry/src/main/ets/pages/Index.ets:12:5")
        // The link's line:column becomes the caret position in the project's copy of Index.ets.
        assertEquals("caret: ${dir.canonicalPath}/harmonyApp/entry/src/main/ets/pages/Index.ets:12:5\n", ide.run("caret"))
    }
}
