/*
 * Checks the log level of one plug-in category through StandInIde. With the verbose property set
 * to "true" at start, the level stays INFO. After the property changes to "maybe" and another
 * project opens, it reads OFF.
 */
package org.lorvenor.kmp.tools.global

import com.intellij.idea.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class LogSilencerTest {
    @Test
    fun `the start silences the plug-in's log unless the verbose switch is on`(@TempDir dir: File) {
        val category = "#org.lorvenor.kmp.tools.ohos.sync.OhosProjectSyncService"
        // Only "true" keeps the category verbose here; the value "maybe" below counts as off.
        System.setProperty("org.lorvenor.kmp.tools.verbose.idea.log", "true")
        val ide = StandInIde.start(File(dir, "a").apply { mkdirs() })
        assertEquals("$category: INFO\n", ide.run("loglevel $category"))

        // The switch is read again when the next project opens; its start activity applies the silencing.
        System.setProperty("org.lorvenor.kmp.tools.verbose.idea.log", "maybe")
        ide.openProject(File(dir, "b").apply { mkdirs() })
        assertEquals("$category: OFF\n", ide.run("loglevel $category"))
    }
}
