package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.idea.StandInIde
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.lorvenor.kmp.tools.ohos.debugger.debugui.HarmonyAttachAwareRerunWrapper
import org.lorvenor.kmp.tools.ohos.harmonySample
import org.lorvenor.kmp.tools.ohos.poll
import java.io.File

class DebugJobsTest {
    private val device = File(System.getenv("HDC_STATE_DIR"), "127.0.0.1_5555")

    private fun start(dir: File): StandInIde {
        val ide = StandInIde.start(harmonySample(dir).also { File(it, "gradlew").setExecutable(true) })
        ide.run("gradle-sync")
        // The selector lists the devices once the device service has polled them (every 2 s, on a shared scheduler).
        val end = System.currentTimeMillis() + 30_000
        while ("5555" !in ide.run("action org.lorvenor.kmp.tools.ohos.device.SelectDeviceMenuAction").let { ide.run("popup") } && System.currentTimeMillis() < end) Thread.sleep(300)
        ide.run("popup \"Emulator (127.0.0.1:5555)\"")
        return ide
    }

    /** The device's force-stop also ends the lldb-server the session started on this machine. */
    @AfterEach
    fun forceStop() {
        ProcessBuilder("stubs/deveco/sdk/default/openharmony/toolchains/hdc", "-t", "127.0.0.1:5555", "shell", "aa", "force-stop", "com.example.app")
            .inheritIO().start().waitFor()
    }

    @Test
    fun `D3 Debug runs the script, finds the pid, starts lldb-server and ends cleanly at the bridge's platform select`(@TempDir dir: File) {
        val ide = start(dir)
        // A release build is refused before anything runs.
        ide.run("runconfig-edit harmonyApp combo \"Build Mode:\" release apply")
        assertTrue(ide.run("debug harmonyApp").contains("Cannot start or attach a debugger when Build Mode is Release"))
        ide.run("runconfig-edit harmonyApp combo \"Build Mode:\" debug apply")
        ide.run("debug harmonyApp")
        assertTrue(ide.run("wait-console \"platform select FAILED\"").startsWith("console shows"))
        val console = ide.run("runs")
        assertTrue(console.contains("waiting for the debugger\n[Harmony-Debug-Pipeline] done"), console)
        // The pid aa start logged: the app's real process on this machine.
        val pid = File(device, "hilog").readLines().last { "start ability" in it }.split(" ")[2]
        assertTrue(console.contains("[2/6] Application PID: $pid\n"), console)
        assertTrue(console.contains("lldb-server on device — all 6 hdc steps OK"))
        assertTrue(console.contains("Activating Activity for debug on device 127.0.0.1:5555"))
        assertTrue(File(device, "natives").readText().contains("com.example.app /data/local/tmp/debugserver/lldb-server platform --listen"))
        assertEquals("sessions: none\n", ide.poll("sessions") { "none" in it })
    }

    @Test
    fun `D4 the attach dialog lists the bundle's debuggable processes and OK attaches`(@TempDir dir: File) {
        val ide = start(dir)
        assertEquals("dialogs: [Choose Process]\n", ide.run("attach org.lorvenor.kmp.tools.ohos.debugger.actions.AttachDebuggerMenuAction"))
        val tree = ide.poll("dialog") { "12345" in it }
        assertTrue(tree.endsWith("Emulator (127.0.0.1:5555)\n  com.example.app (12345)\nDevice (FMR0223C13000649)\n"), tree)
        assertTrue(ide.run("dialog choose 12345").endsWith("OK enabled=true\n"))
        ide.run("dialog ok")
        assertTrue(ide.run("wait-console \"platform select FAILED\"").startsWith("console shows"))
        assertTrue(ide.run("runs").startsWith("run Attach to com.example.app (12345): no process\nActivating Activity for debug on device 127.0.0.1:5555"))
        assertTrue(File(device, "fs/data/local/tmp/debugserver/lldb-server").canExecute())
        assertTrue(File(device, "natives").readText().contains("lldb-server platform --listen unix-abstract:///lldb-server/platform.sock"))
    }

    @Test
    fun `D6 Rerun is wrapped and hidden for attach sessions, a Harmony run stops them, a stale Disassembly tab is closed`(@TempDir dir: File) {
        File(dir, ".idea").mkdirs()
        File(dir, ".idea/Disassembly-1f.ohosdisasm").writeText("")
        File(dir, ".idea/workspace.xml").writeText(
            """<project><component name="FileEditorManager"><leaf>
              |<entry file="file://${'$'}PROJECT_DIR${'$'}/.idea/Disassembly-1f.ohosdisasm"/>
              |<entry file="file://${'$'}PROJECT_DIR${'$'}/local.properties"/>
              |</leaf></component></project>""".trimMargin())
        val ide = start(dir)
        assertEquals("editors: [local.properties]\n", ide.run("editors"))

        val rerun = ActionManager.getInstance().getAction("Rerun")
        assertTrue(rerun is HarmonyAttachAwareRerunWrapper)
        val session = XDebuggerManager.getInstance(ide.project).startSessionAndShowTab("Attach to com.example.app (12345)", object : XDebugProcessStarter() {
            override fun start(session: XDebugSession): XDebugProcess = LLDBDebugProcess(session, "0", mapOf("HDC_UTID" to "127.0.0.1:5555"))
        }, null)
        val event = AnActionEvent.createFromAnAction(rerun, { if (it == "project") ide.project else null }, "DebuggerToolbar")
        rerun.update(event)
        assertFalse(event.presentation.isVisible)

        ide.run("run harmonyApp")
        assertTrue(session.isStopped)
        assertEquals("sessions: none\n", ide.run("sessions"))
        assertTrue(ide.run("wait-console \"[Harmony-Debug-Pipeline] done\"").startsWith("console shows"))
        ide.run("stop harmonyApp")
    }
}
