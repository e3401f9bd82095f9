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
import java.awt.EventQueue
import java.io.File
import kotlin.concurrent.thread

class DebugJobsTest {
    /**
     * The emulator's folder inside the device state. Its files are read to see what the debugger
     * did on the device.
     */
    private val device = File(System.getenv("HDC_STATE_DIR"), "127.0.0.1_5555")

    private fun start(dir: File): StandInIde {
        // Kotlin's copyRecursively does not keep file attributes, so gradlew gets its executable
        // bit back before gradle-sync runs it.
        val ide = StandInIde.start(harmonySample(dir).also { File(it, "gradlew").setExecutable(true) })
        ide.run("gradle-sync")
        // The selector lists the devices once the device service has polled them (every 2 s, on a shared scheduler).
        val end = System.currentTimeMillis() + 30_000
        // Each round opens the selector action and reads its popup. The loop ends once the popup
        // mentions 5555 or 30 s have passed, sleeping 300 ms between rounds.
        while ("5555" !in ide.run("action org.lorvenor.kmp.tools.ohos.device.SelectDeviceMenuAction").let { ide.run("popup") } && System.currentTimeMillis() < end) Thread.sleep(300)
        ide.run("popup \"Emulator (127.0.0.1:5555)\"")
        return ide
    }

    /** The device's force-stop also ends the lldb-server the session started on this machine. */
    @AfterEach
    fun forceStop() {
        // waitFor blocks until hdc returns. inheritIO sends hdc's output to the test's own output.
        ProcessBuilder("stubs/deveco/sdk/default/openharmony/toolchains/hdc", "-t", "127.0.0.1:5555", "shell", "aa", "force-stop", "com.example.app")
            .inheritIO().start().waitFor()
    }

    /** Waits (at most 20 s) until the device's state says the session's Stop ended the app and the lldb-server. */
    private fun stopped(): Boolean {
        val end = System.currentTimeMillis() + 20_000
        // Both files are re-read on every round, so changes made by the running session are seen.
        // The method returns true as soon as neither name is present, and false once 20 s have
        // passed with either still there.
        while ("com.example.app" in File(device, "processes").readText() || "lldb-server" in File(device, "natives").readText()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(300)
        }
        return true
    }

    /** The pid aa start logged last: the app's real process on this machine. */
    private fun startedPid() = File(device, "hilog").readLines().last { "start ability" in it }.split(" ")[2]

    @Test
    fun `D3 Debug runs the script, finds the pid, starts lldb-server, attaches through remote-ohos and Stop ends it all`(@TempDir dir: File) {
        val ide = start(dir)
        // A release build is refused before anything runs.
        ide.run("runconfig-edit harmonyApp combo \"Build Mode:\" release apply")
        // The refusal message comes back from the debug command itself.
        assertTrue(ide.run("debug harmonyApp").contains("Cannot start or attach a debugger when Build Mode is Release"))
        ide.run("runconfig-edit harmonyApp combo \"Build Mode:\" debug apply")
        // The starter's blocking steps leave the UI thread free: an event posted once the script has started the app
        // is handled before the session exists.
        val hilog = File(device, "hilog")
        // The current number of "start ability" lines, so the loop below can notice the one this
        // debug run adds.
        val starts = hilog.readLines().count { "start ability" in it }
        // The debug command runs on its own thread so this thread can inspect the event queue
        // while the command is busy.
        val debugRun = thread { ide.run("debug harmonyApp") }
        // Waits until hilog gains a start line, or until the debug thread ends without one.
        while (hilog.readLines().count { "start ability" in it } == starts && debugRun.isAlive) Thread.sleep(100)
        var sessionsWhileStarting = -1
        // The session list is read on the event thread. If the starter had been holding that
        // thread, this read would only run after the session existed and would see 1.
        EventQueue.invokeAndWait { sessionsWhileStarting = XDebuggerManager.getInstance(ide.project).debugSessions.size }
        // The debug command must finish before its console output is checked.
        debugRun.join()
        assertEquals(0, sessionsWhileStarting)
        assertTrue(ide.run("wait-console \"WebSocket debugger sequence finished\"").startsWith("console shows"))
        val console = ide.run("runs")
        assertTrue(console.contains("waiting for the debugger\n[Harmony-Debug-Pipeline] done"), console)
        val pid = startedPid()
        // The pid the pipeline printed has to match the one the device logged for the app start.
        assertTrue(console.contains("[2/6] Application PID: $pid\n"), console)
        assertTrue(console.contains("lldb-server on device — all 6 hdc steps OK"))
        assertTrue(console.contains("Activating Activity for debug on device 127.0.0.1:5555"))
        // The natives file records that lldb-server was started for com.example.app in platform
        // listen mode.
        assertTrue(File(device, "natives").readText().contains("com.example.app /data/local/tmp/debugserver/lldb-server platform --listen"))
        assertTrue(console.contains("[1/4] platform select OK (remote-ohos)") && console.contains("Attached to process $pid\n"), console)
        assertTrue(console.contains("Debug mode: hdc fport OK"))
        ide.run("session-stop")
        assertTrue(stopped())
        // Sessions end asynchronously after Stop, so the list is polled until it reads none.
        assertEquals("sessions: none\n", ide.poll("sessions") { "none" in it })
    }

    @Test
    fun `D5 the session stops at a conditional Kotlin breakpoint, shows frames, variables and evaluations, steps, pauses and stops`(@TempDir dir: File) {
        val ide = start(dir)
        val native = "composeApp/src/ohosArm64Main/kotlin/com/example/Native.kt"
        ide.run("breakpoint $native 8 \"a % 4 == 3\"")
        ide.run("debug harmonyApp")
        assertTrue(ide.run("wait-console \"Attached to process\"").startsWith("console shows"))
        // Frames are polled until the stop inside add shows up.
        assertTrue(ide.poll("frames") { "add" in it }.contains("* Thread 1\n  add[  Native.kt:8]\n  main[  native_standin.c:11]\n"))
        val variables = ide.run("variables")
        // The !! makes the test fail here if variables lists no int a.
        val a = Regex("a = (\\d+) \\(int\\)").find(variables)!!.groupValues[1].toInt()
        assertEquals(3, a % 4)
        // b is expected to be a + 1, and a + b to be 2a + 1. For example, with a = 7, b reads 8
        // and a + b reads 15.
        assertEquals("b = ${a + 1} (int)\n", variables.lines()[1] + "\n")
        assertEquals("a + b = ${2 * a + 1} (int)\n", ide.run("evaluate \"a + b\""))
        assertTrue(ide.run("evaluate nosuchvar").contains("use of undeclared identifier 'nosuchvar'"))
        // A condition typed during the session and then cleared no longer filters: the next call of add stops.
        XDebuggerManager.getInstance(ide.project).breakpointManager.allBreakpoints.single().apply { setCondition("a % 4 == 3"); setCondition(null) }
        assertEquals("suspended at add[  Native.kt:8]\n", ide.run("resume"))
        // The next stop has a + 1, which does not satisfy a % 4 == 3, so the stop shows that the
        // cleared condition no longer filters.
        assertTrue(ide.run("variables").startsWith("a = ${a + 1} (int)"))
        // A breakpoint LLDB cannot map to a source path is reported as invalid instead of failing
        // the command.
        assertTrue(ide.run("breakpoint $native 3").endsWith("invalid: LLDB could not resolve source path\n"))
        assertEquals("suspended at main[  native_standin.c:11]\n", ide.run("step over"))
        assertTrue(ide.run("lldb bt").contains("stop reason = step over"))
        // Disables every breakpoint through a raw lldb command, so the resume below keeps running.
        ide.run("lldb \"breakpoint disable\"")
        assertEquals("running\n", ide.run("resume"))
        // The pause reply starts with "suspended at [".
        assertTrue(ide.run("pause").startsWith("suspended at ["))
        assertTrue(ide.run("frames").contains("  main[  native_standin.c:13]\n"))
        // The disassembly view marks the current instruction with ▶ before its address.
        assertTrue(ide.run("disassembly").contains("\n▶ 0x"))
        ide.run("session-stop")
        assertTrue(stopped())
    }

    @Test
    fun `D4 the attach dialog lists the running app's process, OK attaches to it and Stop detaches`(@TempDir dir: File) {
        val ide = start(dir)
        // A plain run with no debugger, so that the attach below targets an app that is already
        // running.
        ide.run("run harmonyApp")
        assertTrue(ide.run("wait-console \"Pipeline] done\"").startsWith("console shows"))
        val pid = startedPid()
        assertEquals("dialogs: [Choose Process]\n", ide.run("attach org.lorvenor.kmp.tools.ohos.debugger.actions.AttachDebuggerMenuAction"))
        // The dialog tree is filled asynchronously, so it is polled until the app's pid appears.
        val tree = ide.poll("dialog") { pid in it }
        // Processes appear indented under the device they run on. Here only the emulator shows
        // com.example.app.
        assertTrue(tree.endsWith("Emulator (127.0.0.1:5555)\n  com.example.app ($pid)\nDevice (FMR0223C13000649)\n"), tree)
        // Choosing the pid enables the dialog's OK button.
        assertTrue(ide.run("dialog choose $pid").endsWith("OK enabled=true\n"))
        ide.run("dialog ok")
        assertTrue(ide.run("wait-console \"Attached to process $pid\"").startsWith("console shows"), ide.run("runs"))
        assertTrue(ide.run("runs").contains("run Attach to com.example.app ($pid): no process\nActivating Activity for debug on device 127.0.0.1:5555"))
        // The attach placed an executable lldb-server in the device's debugserver folder.
        assertTrue(File(device, "fs/data/local/tmp/debugserver/lldb-server").canExecute())
        // Stop detaches from an attached app: it goes on running.
        ide.run("session-stop")
        assertEquals("sessions: none\n", ide.poll("sessions") { "none" in it })
        // After a detach, the app's line is still in the processes file.
        assertTrue(File(device, "processes").readText().contains("$pid 612 20020048"))
    }

    @Test
    fun `D6 Rerun is wrapped and hidden for attach sessions, a Harmony run stops them, a stale Disassembly tab is closed`(@TempDir dir: File) {
        File(dir, ".idea").mkdirs()
        // An empty disassembly file that workspace.xml lists as open, so that start has a
        // disassembly tab to close.
        File(dir, ".idea/Disassembly-1f.ohosdisasm").writeText("")
        // ${'$'} writes a literal $, so the file contains the $PROJECT_DIR$ macro instead of a
        // Kotlin interpolation.
        File(dir, ".idea/workspace.xml").writeText(
            """<project><component name="FileEditorManager"><leaf>
              |<entry file="file://${'$'}PROJECT_DIR${'$'}/.idea/Disassembly-1f.ohosdisasm"/>
              |<entry file="file://${'$'}PROJECT_DIR${'$'}/local.properties"/>
              |</leaf></component></project>""".trimMargin())
        val ide = start(dir)
        // Of the two recorded editors, only local.properties is open once the project has started.
        assertEquals("editors: [local.properties]\n", ide.run("editors"))

        val rerun = ActionManager.getInstance().getAction("Rerun")
        // The Rerun action registered under that id is the wrapper.
        assertTrue(rerun is HarmonyAttachAwareRerunWrapper)
        // Starts an LLDBDebugProcess session directly, under a name that begins with "Attach to",
        // with HDC_UTID set to the emulator.
        val session = XDebuggerManager.getInstance(ide.project).startSessionAndShowTab("Attach to com.example.app (12345)", object : XDebugProcessStarter() {
            override fun start(session: XDebugSession): XDebugProcess = LLDBDebugProcess(session, "0", mapOf("HDC_UTID" to "127.0.0.1:5555"))
        }, null)
        // The data context answers only the "project" key and returns null for every other key.
        val event = AnActionEvent.createFromAnAction(rerun, { if (it == "project") ide.project else null }, "DebuggerToolbar")
        rerun.update(event)
        // For this attach session, the wrapper hides Rerun.
        assertFalse(event.presentation.isVisible)

        ide.run("run harmonyApp")
        // Starting a Harmony run stops the open attach session, and the following line checks that
        // none remain.
        assertTrue(session.isStopped)
        assertEquals("sessions: none\n", ide.run("sessions"))
        assertTrue(ide.run("wait-console \"[Harmony-Debug-Pipeline] done\"").startsWith("console shows"))
        // Stops the run so that its pipeline does not outlive the test.
        ide.run("stop harmonyApp")
    }
}
