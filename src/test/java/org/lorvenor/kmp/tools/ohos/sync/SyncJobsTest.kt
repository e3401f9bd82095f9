/*
 * Runs HarmonyOS sync end to end in StandInIde on harmonySample projects: sync at open, the Sync
 * tool window, the module.json5 change banner, local.properties edits, bad DevEco paths and a
 * failing ohpm install. Each step that starts work is followed by wait, and banners are read with
 * poll because they show up later. notifications returns the shown HarmonyOS Sync notifications of
 * the current project as title: content.
 */
package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.idea.StandInIde
import com.intellij.notification.Notification
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.lorvenor.kmp.tools.ohos.harmonySample
import org.lorvenor.kmp.tools.ohos.poll
import java.io.File

class SyncJobsTest {
    private val syncAction = "org.lorvenor.kmp.tools.ohos.sync.actions.SyncHarmonyOSProjectAction"
    private val moduleJson = "harmonyApp/entry/src/main/module.json5"

    /**
     * Notification.SHOWN is read through the class, so it is filtered to this project and group.
     */
    private fun notifications(ide: StandInIde) = Notification.SHOWN.filter { it.project == ide.project && it.groupId == "HarmonyOS Sync" }.map { "${it.title}: ${it.content}" }

    @Test
    fun `B1 B2 B3 the valid sample syncs at open into the model, the module and the console`(@TempDir dir: File) {
        val ide = StandInIde.start(harmonySample(dir))
        ide.run("wait")
        // A model exists after the first wait, so a sync ran at open.
        val model = OhosProjectDataService.getInstance(ide.project).getModel()!!
        assertEquals("com.example.app", model.outputJsonBundleName)
        assertEquals(listOf("entry"), model.modules.map { it.moduleName })
        // The content URL holds the canonical path of the temp directory.
        assertTrue(ide.run("modules").contains("module HarmonyOSApp (EMPTY_MODULE)\n  content file://${dir.canonicalPath}/harmonyApp, 2 excluded"))
        assertTrue(ide.run("toolwindow HarmonyOSSync").endsWith("icon Glyph[name=Toolbar.Unknown], stripe button true\n"))
        assertTrue(ide.run("console HarmonyOSSync").contains("HarmonyOS sync finished successfully."))
        ide.run("button HarmonyOSSync \"Clear All\"")
        // Clear All leaves the console holding only a newline.
        assertEquals("\n", ide.run("console HarmonyOSSync"))
        ide.run("button HarmonyOSSync Sync")
        ide.run("wait")
        assertTrue(ide.run("console HarmonyOSSync").contains("Executing: hvigor sync"))
        // Two syncs ran, at open and from the button, yet one success notification shows.
        assertEquals(listOf("Sync Successful: HarmonyOS project sync completed successfully"), notifications(ide))
    }

    @Test
    fun `B4 an edited module json5 shows the banner and Sync Now syncs and clears it`(@TempDir dir: File) {
        val ide = StandInIde.start(harmonySample(dir))
        ide.run("wait")
        Thread.sleep(2100) // the tracker ignores changes for 2 s after a sync
        // Adds a key to module.json5 so the file differs from what was synced.
        ide.run("insert $moduleJson ^\"type\": \"entry\", \" \"x\": 1, \"")
        assertEquals("banner: HarmonyOS configuration changed (module.json5). Sync is required. [Sync Now] [Dismiss]\n",
            ide.poll("banner $moduleJson") { "Sync Now" in it })
        // Undone (the insert above put "entry" at 4:12), the banner goes; made again, it shows again.
        ide.run("delete $moduleJson 4:12 4:17")
        assertEquals("banner: none\n", ide.poll("banner $moduleJson") { "none" in it })
        ide.run("insert $moduleJson ^\"type\": \"entry\", \" \"x\": 1, \"")
        assertTrue("Sync Now" in ide.poll("banner $moduleJson") { "Sync Now" in it })
        // Clicking Sync Now runs a sync, and the banner is gone after it.
        ide.run("banner $moduleJson \"Sync Now\"")
        ide.run("wait")
        assertEquals("banner: none\n", ide.run("banner $moduleJson"))
        assertEquals(listOf("Sync Successful: HarmonyOS project sync completed successfully"), notifications(ide))
    }

    @Test
    fun `B5 saving local properties applies a new DevEco path, a duplicate key reverts the document`(@TempDir dir: File) {
        val ide = StandInIde.start(harmonySample(dir))
        ide.run("wait")
        // A new valid DevEco path beside the relative local.ohos.path: the DevEco banner, and the module keeps its content.
        val deveco = File(dir, "deveco2").apply { File("stubs/deveco").copyRecursively(this) }
        Thread.sleep(2100) // the tracker ignores changes for 2 s after a sync
        // A ^ position points just after its text, so this clears the value to the end of the
        // file, and the next insert puts in the new path.
        ide.run("delete local.properties ^local.deveco.path= end")
        ide.run("insert local.properties end \"${deveco.path}\\n\"")
        ide.run("save local.properties")
        assertTrue(ide.poll("banner local.properties") { "deveco" in it }.startsWith("banner: local.deveco.path has changed."))
        // A DevEco change leaves the module's content root on harmonyApp.
        assertTrue(ide.run("modules").contains("content file://${dir.canonicalPath}/harmonyApp"))
        ide.run("insert local.properties end \"local.ohos.path=otherApp\\n\"")
        ide.run("save local.properties")
        // The added duplicate line is removed, leaving the original local.ohos.path.
        assertEquals(listOf("local.ohos.path=harmonyApp"), ide.run("text local.properties").lines().filter { it.startsWith("local.ohos.path") })
        assertEquals(listOf("Invalid local.properties: Found multiple local.ohos.path entries. The change has been reverted."), notifications(ide))
    }

    @Test
    fun `B1 a relative DevEco path is taken from the project root`(@TempDir dir: File) {
        // The DevEco path is written relative to the project directory.
        val ide = StandInIde.start(harmonySample(dir, deveco = File("stubs/deveco").absoluteFile.relativeTo(dir).path))
        ide.run("wait")
        assertEquals("com.example.app", OhosProjectDataService.getInstance(ide.project).getModel()?.outputJsonBundleName)
    }

    @Test
    fun `B1 a bad DevEco path is reported at open, B2 a failing ohpm fails the sync`(@TempDir dir: File) {
        // Two projects share the temp folder, so each gets its own subfolder.
        val ide = StandInIde.start(harmonySample(File(dir, "a"), deveco = "/no/such/deveco"))
        ide.run("wait")
        assertTrue(notifications(ide).single().startsWith("Invalid local.properties: local.deveco.path is not a valid DevEco Studio installation path:\n/no/such/deveco"))
        val broken = harmonySample(File(dir, "b"))
        // Replacing the libentry path with missing makes ohpm install exit with code 1, as
        // asserted below.
        File(broken, "harmonyApp/entry/oh-package.json5").apply { writeText(readText().replace("src/main/cpp/types/libentry", "missing")) }
        ide.openProject(broken)
        ide.run("wait")
        ide.run("action $syncAction")
        ide.run("wait")
        // Only the failure shows for the current project, so the first project's DevEco error is
        // not counted.
        assertTrue(notifications(ide).single().startsWith("Sync Failed: HarmonyOS Build & Sync: ohpm install failed with exit code 1\nCommand: "))
    }
}
