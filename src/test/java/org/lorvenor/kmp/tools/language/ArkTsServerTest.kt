/*
 * Runs the language-server tests in order C4 to C10 on one shared StandInIde, because later tests
 * build on the state earlier ones leave: C6 fixes labl, and C7 inserts "this." into Calc.ets.
 * start writes Util.ets with twice, Calc.ets with a misspelled labl and an unknown zzqx, and a
 * badly spaced Bad.ets. It also points idea.config.path into the temp folder, so C10 can read the
 * saved settings, and then opens three pages. Each test waits for the server with "until"
 * commands, then checks highlighters, inspections, completion, navigation, formatting or the
 * settings page.
 */
package org.lorvenor.kmp.tools.language

import com.intellij.idea.StandInIde
import org.lorvenor.kmp.tools.language.cross.cache.ItemCache
import org.lorvenor.kmp.tools.language.lsp.interrupt.cache.LspContentCache
import org.lorvenor.kmp.tools.ohos.harmonySample
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** C4–C10: the plug-in's language server (npm install of js/ at the first start, then node) on the sample project. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ArkTsServerTest {
    private lateinit var dir: File
    private lateinit var ide: StandInIde
    private val calc = "harmonyApp/entry/src/main/ets/pages/Calc.ets"
    private val bad = "harmonyApp/entry/src/main/ets/pages/Bad.ets"
    private val page = "harmonyApp/entry/src/main/ets/pages/Index.ets"

    @BeforeAll
    fun start(@TempDir tmp: File) {
        dir = tmp
        harmonySample(dir)
        val ets = File(dir, "harmonyApp/entry/src/main/ets")
        File(ets, "common/Util.ets").apply { parentFile.mkdirs() }.writeText("export function twice(n: number): number {\n  return n * 2;\n}\n")
        File(ets, "pages/Calc.ets").writeText("import { twice } from '../common/Util';\n\nfunction helper(a: number): number {\n  return twice(a) + 1;\n}\n\n" +
            "class Counter {\n  count: number = 0;\n  inc(): void {\n    this.count = helper(this.count);\n  }\n}\n\nconst labal = 2;\nconst n: number = helper(labl) + zzqx;\n")
        File(ets, "pages/Bad.ets").writeText("function   f( a:number ,b:number ){return a+b}\nconst   x=f(1,2);\n")
        System.setProperty("idea.config.path", File(dir, "config").path)
        ide = StandInIde.start(dir)
        listOf(calc, bad, page).forEach { ide.run("open $it") }
    }

    /**
     * Collects the ids of node processes running server.js --stdio; C10 compares this set before
     * and after the settings change.
     */
    private fun serverPids() = Regex("process (\\d+): \\S*node\\S* server.js --stdio").findAll(ide.run("processes")).map { it.groupValues[1] }.toSet()

    @Test
    @Order(4)
    fun `C4 the server starts from the extracted js folder and answers`() {
        val processes = ide.run("until server.js 120000 processes")
        // The folder named in the process line must be a js/dist whose sibling node_modules holds
        // the ArkTS language server package.
        val server = Regex("server.js --stdio \\(in (\\S+/js/dist)\\)").find(processes)?.groupValues?.get(1)
        assertTrue(server != null && File(server, "../node_modules/@arkts/language-server").isDirectory, processes)
        // A highlighter on zzqx shows that the server has answered for Calc.ets.
        assertTrue(ide.run("until zzqx 90000 highlighters $calc").contains("zzqx"))
    }

    @Test
    @Order(5)
    fun `C5 an unknown name gets a wave, the relative import of an existing file does not`() {
        val highlighters = ide.run("highlighters $calc")
        assertTrue(highlighters.contains("'zzqx' WAVE_UNDERSCORE effect=#f50000 tooltip: Cannot find name 'zzqx'."), highlighters)
        assertFalse(highlighters.contains(" 1:"), highlighters)
    }

    @Test
    @Order(6)
    fun `C6 the did-you-mean problem and its fix`() {
        val problems = ide.run("until labal 30000 inspect $calc")
        assertTrue(problems.contains("problem 0 at 15:26 'labl' GENERIC_ERROR: Cannot find name 'labl'. Did you mean 'labal'?") && problems.contains("fix 0.0: Change to 'labal'"), problems)
        // Applies fix 0 of problem 0, which replaces labl with labal.
        ide.run("fix $calc 0 0")
        assertTrue(ide.run("text $calc").contains("helper(labal) + zzqx"))
    }

    @Test
    @Order(7)
    fun `C7 completion after this and after the native module`() {
        // Adds a new line holding "this." after the assignment in inc, so completion runs on the
        // members of Counter.
        ide.run("insert $calc \"^this.count = helper(this.count);\" \"\\n    this.\"")
        val members = ide.run("until lookup: 30000 complete $calc \"^    this.\"")
        assertTrue(members.contains("lookup: count") && members.contains("lookup: inc"), members)
        assertTrue(ide.run("until lookup: 30000 complete $page \"^testNapi.a\"").contains("lookup: add"))
        // What a request with no response put in the cache goes at the first scan 20 s after the last one, however
        // often responses come in between: the last scan is set 19.5 s back, then responses come 0.6 s apart.
        LspContentCache.set("unanswered", "textDocument/completion", "[]")
        Thread.sleep(5_100)
        // lastCheckTime is private to ItemCache, so it is set by reflection on the LSP_MAP
        // instance.
        ItemCache::class.java.getDeclaredField("lastCheckTime").apply { isAccessible = true }
            .set(LspContentCache.LSP_MAP, System.currentTimeMillis() - 19_500)
        repeat(2) { LspContentCache.get("answered"); Thread.sleep(600) }
        assertNull(LspContentCache.get("unanswered"))
    }

    @Test
    @Order(8)
    fun `C8 declaration of a local function and of the native export`() {
        // Go-to on helper in the last line reaches its declaration at 3:10; go-to on testNapi.add
        // reaches the C++ wrapper Add through the native index.
        assertTrue(ide.run("goto $calc \"^n: number = h\"").contains("Calc.ets:3:10 'function helper(a: number): number {'"))
        assertTrue(ide.run("goto $page \"^testNapi.a\"").contains("napi_init.cpp:4:19 'static napi_value Add(napi_env env, napi_callback_info info)'"))
    }

    @Test
    @Order(9)
    fun `C9 reformat and Format Code, or the formatter's error where it has no native build`() {
        val formatted = ide.run("reformat $bad")
        val notifications = ide.run("notifications")
        // Either the expected formatting or, where the formatter's native binding is missing, its
        // error notification passes the test.
        assertTrue(formatted.contains("function f(a: number, b: number) {\n  return a + b;\n}\nconst x = f(1, 2);") ||
            notifications.contains("Cannot find native binding"), formatted + notifications)
        // The Format Code action must be both enabled and visible on an .ets file.
        assertTrue(ide.run("action \"Format Code\" $bad").contains("enabled=true visible=true"))
    }

    @Test
    @Order(10)
    fun `C10 the settings page applies new paths, saves them and restarts the server`() {
        val before = serverPids()
        // A second SDK folder at a new path gives the settings page a real change to apply.
        val sdk = File(dir, "sdk2").apply { File("stubs/deveco/sdk/default/openharmony").copyRecursively(this) }
        assertTrue(ide.run("settings \"ETS Language Server\" ${File(dir, "settings.png")}").contains("label: OpenHarmony SDK Path:"))
        ide.run("settings-browse \"OpenHarmony SDK Path:\" ${sdk.path}")
        assertTrue(ide.run("settings-apply").contains("modified: true"))
        // Applying writes the new SDK path into EtsSettingsData.xml under the config path that
        // start set.
        assertTrue(File(dir, "config/options/EtsSettingsData.xml").readText().contains(sdk.path))
        val deadline = System.currentTimeMillis() + 90_000
        var after = serverPids()
        // Polls about every 500 ms for up to 90 s until the set of server pids is non-empty and
        // differs from the set before the change.
        while ((after.isEmpty() || after == before) && System.currentTimeMillis() < deadline) after = serverPids().also { Thread.sleep(500) }
        assertTrue(after.isNotEmpty() && after != before, "$before -> $after")
    }
}
