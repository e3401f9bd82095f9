/*
 * Checks two rules without an IDE: how HarmonyRunScriptEnv fills the run script's environment, and
 * how TrackJpidOutputParser reads track-jpid lines.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.lorvenor.kmp.tools.ohos.debugger.TrackJpidOutputParser
import java.io.File

class RunRulesTest {
    @Test
    fun `the run script's Gradle task follows the build mode and the local properties, with defaults for blank values`(@TempDir dir: File) {
        val project = Project("p", dir.path)
        fun env(buildMode: String) = mutableMapOf<String, String>().also { HarmonyRunScriptEnv.applyTo(it, project, buildMode, "entry") }
        // With no local.properties, the task is :composeApp followed by the debug publish task.
        assertEquals(mapOf("OHOS_KMP_RUN_GRADLE_MODULE" to "composeApp", "OHOS_KMP_RUN_PUBLISH_TASK" to "publishDebugBinariesToHarmonyApp",
            "OHOS_KMP_RUN_GRADLE_TASK" to ":composeApp:publishDebugBinariesToHarmonyApp", "OHOS_KMP_RUN_ENTRY_MODULE" to "entry"), env("debug"))
        // The module value is trimmed, and the blank release task falls back to its default.
        File(dir, "local.properties").writeText("kmpHarmonyGradleModule = shared \nharmonyPublishReleaseTask=\nharmonyPublishDebugTask=pubDebug\n")
        assertEquals(":shared:publishReleaseBinariesToHarmonyApp", env("release")["OHOS_KMP_RUN_GRADLE_TASK"])
        // Debug written in another case still picks the debug task.
        assertEquals(":shared:pubDebug", env("Debug")["OHOS_KMP_RUN_GRADLE_TASK"])
    }

    @Test
    fun `track-jpid output gives one process per pid, skipping length headers and lines without a bundle`() {
        // The four-character headers, the blank line and the non-numeric x1 give nothing; the
        // second 12345 line replaces the first.
        val lines = listOf("0000", "0032", "12345 com.example.app", "", "12400 com.example.notes", "12345  com.example.app:render", "x1 com.example.y")
        assertEquals(listOf("com.example.app:render (12345)", "com.example.notes (12400)"),
            TrackJpidOutputParser.parse("127.0.0.1:5555", lines).map { it.toString() })
    }
}
