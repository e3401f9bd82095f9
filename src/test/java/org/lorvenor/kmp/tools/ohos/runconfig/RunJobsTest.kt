package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.idea.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.lorvenor.kmp.tools.ohos.harmonySample
import org.lorvenor.kmp.tools.ohos.poll
import java.io.File

class RunJobsTest {
    private val processes = File(System.getenv("HDC_STATE_DIR"), "127.0.0.1_5555/processes")

    @Test
    fun `D7 D1 D2 Gradle sync loads the Harmony configuration, its editor applies, Run starts the app and Stop force-stops it`(@TempDir dir: File) {
        val ide = StandInIde.start(harmonySample(dir).also { File(it, "gradlew").setExecutable(true) })
        // D7: a finished Gradle sync ensures the local.properties keys, adds "harmonyApp" and copies the run scripts.
        assertEquals("runconfigs: none\n", ide.run("runconfigs"))
        ide.run("gradle-sync")
        assertTrue(ide.run("runconfigs").startsWith("runconfig harmonyApp (Harmony) <selected> {}"))
        assertTrue(File(dir, "local.properties").readText().contains("kmpHarmonyGradleModule=composeApp"))
        assertTrue(File(dir, "runscript/runOhosApp-Mac.sh").isFile)

        // D1: the editor shows General and Debugger; what is typed there is applied to the options.
        val edited = ide.run("runconfig-edit harmonyApp combo \"Build Mode:\" release button \"Add Line\" line 1 \"b main\" line 2 \"bt\" apply")
        assertTrue(edited.endsWith("options: {buildMode=release, lldbStartupCommands=b main\nbt}\n"), edited)
        ide.run("runconfig-edit harmonyApp combo \"Build Mode:\" debug apply")

        // D2: the script's pipeline in the Run console; the app runs on the device until Stop force-stops it.
        // The selector lists the devices once the device service has polled them.
        ide.poll("action org.lorvenor.kmp.tools.ohos.device.SelectDeviceMenuAction") { "5555" in ide.run("popup") }
        ide.run("popup \"Emulator (127.0.0.1:5555)\"")
        ide.run("run harmonyApp")
        assertTrue(ide.run("wait-console \"[Harmony-Debug-Pipeline] done\"").startsWith("console shows"))
        val run = ide.run("runs")
        assertTrue(run.startsWith("run harmonyApp: running\n[Harmony-Debug-Pipeline] 1/4 KMP Gradle publish: ./gradlew :composeApp:publishDebugBinariesToHarmonyApp"), run)
        assertTrue(processes.readText().contains("running com.example.app"))
        assertTrue(ide.run("stop harmonyApp").startsWith("stopped harmonyApp"))
        assertTrue(ide.run("runs").contains("[Stop] Executed force-stop for com.example.app on device 127.0.0.1:5555"))
        assertFalse(processes.readText().contains("com.example.app"))
    }
}
