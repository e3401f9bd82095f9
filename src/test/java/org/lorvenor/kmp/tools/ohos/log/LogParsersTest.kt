package org.lorvenor.kmp.tools.ohos.log

import com.intellij.idea.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.lorvenor.kmp.tools.ohos.harmonySample
import org.lorvenor.kmp.tools.ohos.log.base.dto.HiLogEntry
import org.lorvenor.kmp.tools.ohos.log.base.hdc.CmdGenerator
import org.lorvenor.kmp.tools.ohos.log.base.service.CmdQueryService
import org.lorvenor.kmp.tools.ohos.log.faultlog.parser.ProcessParser
import org.lorvenor.kmp.tools.ohos.log.faultlog.service.FaultLogService
import org.lorvenor.kmp.tools.ohos.log.hilog.dto.HiLogData
import org.lorvenor.kmp.tools.ohos.log.hilog.parser.HiLogParser
import org.lorvenor.kmp.tools.ohos.log.hilog.service.HiLogService
import java.io.File

class LogParsersTest {
    @Test
    fun `HiLog lines split into columns, the level picks the hilog -L letters, and search matches the shown columns`() {
        // Pids missing from this map get the package pid-<pid>, as 37400 does below.
        val pids = mapOf("12345" to "com.example.app")
        val line = HiLogParser.parse("09-26 10:40:20.402  12345  12351 W A00001/Index: items is  empty", pids)
        assertEquals(HiLogEntry("09-26", "10:40:20.402", "12345", "12351", "W", "A00001", "Index", "items is  empty", "com.example.app"), line)
        // With no domain/ prefix, the tag text fills both the domain and the tag.
        val noDomain = HiLogParser.parse("09-26 10:40:20.118 37400 1511 I HodorLibraryManager: pkg: x", pids)
        assertEquals(listOf("HodorLibraryManager", "HodorLibraryManager", "pid-37400", "pkg: x"),
            listOf(noDomain.domain, noDomain.tag, noDomain.packageName, noDomain.message))
        // A header line that fits no column layout parses to an empty HiLogEntry, not null.
        assertEquals(HiLogEntry(), HiLogParser.parse("--------- beginning of main", pids))

        assertEquals("f,e,w", HiLogService.getValueByText("Warn", HiLogData.getLogLevelOptions()))
        assertEquals(listOf("-t", "dev", "shell", "hilog", "-L", "f,e,w"), CmdGenerator.hiLog("dev", "", "f,e,w").drop(1))
        // Dropping five elements skips the first one and -t dev shell hilog, so with a blank level
        // -P and the pid come next.
        assertEquals(listOf("-P", "12345"), CmdGenerator.hiLog("dev", "12345", "").drop(5))
        // A blank device id gives an empty command whatever the pid and level.
        assertEquals(0, CmdGenerator.hiLog(" ", "12345", "f").size)

        // Each form matches: pid-tid, domain/tag and the package in any case, message text, and
        // date with time.
        for (search in listOf("12345-12351", "a00001/INDEX", "Example.App", "is  empty", "09-26 10:40")) assertTrue(HiLogService.filterSearch(line, search), search)
        assertFalse(HiLogService.filterSearch(line, "12351-12345"))
    }

    @Test
    fun `ps lines give pid and command, and each process goes to the longest package in its command`(@TempDir dir: File) {
        // The pid is the second field, and the command runs from the eighth field to the end,
        // keeping the :render suffix and its argument.
        assertEquals(listOf("12345", "com.example.app:render x"),
            ProcessParser.parse("  20020048 12345 612 0 10:40:20 ? 00:00:00 com.example.app:render x")!!.let { listOf(it.pid, it.cmd) })
        assertNull(ProcessParser.parse("PID CMD"))
        StandInIde.start(harmonySample(dir)).run("wait")
        assertEquals(listOf("com.example.app" to "12345", "com.example.notes" to "12400"),
            CmdQueryService.getPackageMap("127.0.0.1:5555").map { it.first to it.second.pid })
        // A process goes to the longest package its command names.
        val device = File(System.getenv("HDC_STATE_DIR"), "127.0.0.1_5555")
        File(device, "bundles").appendText("com.example.app.lite 20020050\n")
        File(device, "processes").appendText("12500 612 20020050 10:41:00 running com.example.app.lite\n")
        // Both packages prefix the new command, and the longer com.example.app.lite wins over
        // com.example.app.
        assertEquals("com.example.app.lite", CmdQueryService.getPackageMap("127.0.0.1:5555").single { it.second.pid == "12500" }.first)
    }

    @Test
    fun `fault log names group by process and reason, newest first, and other names are left out`(@TempDir dir: File) {
        StandInIde.start(harmonySample(dir)).run("wait")
        val logs = File(System.getenv("HDC_STATE_DIR"), "127.0.0.1_5555/fs/data/log/faultlog/faultlogger")
        // The notes name has a four-digit time and README has no dashed fields; neither appears in
        // the result.
        for (name in listOf("jscrash-com.example.app-20020048-20240925090000000.log", "cppcrash-com.example.app-20020048-20240927110000000.log",
            "jscrash-com.example.notes-20020049-2024.log", "README")) File(logs, name).writeText("x\n")
        val map = FaultLogService.getProcessReasonMap("127.0.0.1:5555")
        assertEquals(setOf("com.example.app"), map.keys)
        // The already present record comes before the added file, whose digits 20240925090000000
        // read as 2024-09-25 09:00:00.
        assertEquals(listOf("2024-09-26 10:40:20", "2024-09-25 09:00:00"), map.getValue("com.example.app").getValue("jscrash").map { it.time })
        assertEquals("cppcrash-com.example.app-20020048-20240927110000000.log", map.getValue("com.example.app").getValue("cppcrash").single().recordId)
    }
}
