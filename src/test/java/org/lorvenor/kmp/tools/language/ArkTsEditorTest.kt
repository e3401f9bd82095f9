/*
 * Exercises the ArkTS editor features on a sample project in a temporary folder, driving
 * StandInIde with text commands and matching its text output. The class keeps one instance for all
 * tests, so start runs once. It creates the sample, adds a Util.ts and starts the IDE that every
 * test shares. The file-type, lexer, folding and cross-language tests go through that IDE, while
 * the last two tests call CppMethodParser directly on files they write.
 */
package org.lorvenor.kmp.tools.language

import com.intellij.idea.StandInIde
import org.lorvenor.kmp.tools.language.cross.parser.CppMethodParser
import org.lorvenor.kmp.tools.language.util.FileInfoUtil
import org.lorvenor.kmp.tools.ohos.harmonySample
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** C1–C3 and C11–C13 on the sample project: nothing here needs the language server's answers. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ArkTsEditorTest {
    private lateinit var dir: File
    private lateinit var ide: StandInIde
    private val page = "harmonyApp/entry/src/main/ets/pages/Index.ets"
    private val cpp = "harmonyApp/entry/src/main/cpp/napi_init.cpp"

    @BeforeAll
    fun start(@TempDir tmp: File) {
        dir = tmp
        harmonySample(dir)
        File(dir, "harmonyApp/entry/src/main/ets/Util.ts").writeText("/* one\n   two */\nexport const TWICE = 0x2;\nlet s = 'open\n")
        ide = StandInIde.start(dir)
    }

    @Test
    fun `C1 ets and ts files have their types and icons`() {
        val ets = ide.run("filetype $page")
        assertTrue(ets.contains("file type: ETS File (ArkTS (.ets)), language: ets"), ets)
        assertTrue(ets.contains("file icon (ArkTsFileIconProvider): /icons/icon_arkts.svg #1e6fd9") && ets.contains("psi: EtsPsiFile"), ets)
        assertTrue(ide.run("filetype harmonyApp/entry/src/main/ets/Util.ts").contains("file icon (ArkTsFileIconProvider): /icons/icon_ts.svg #d9861e"))
    }

    @Test
    fun `C2 the lexer colours keywords, decorators, declarations, calls and literals`() {
        val tokens = ide.run("tokens $page")
        for (t in listOf("ETS_KEYWORD 'import' ETS_KEYWORD->DEFAULT_KEYWORD", "ETS_DECORATOR '@Entry' ETS_DECORATOR", "ETS_STRUCT_DECLARATION_NAME 'Index'",
            "ETS_METHOD_DECLARATION 'aboutToAppear'", "ETS_FUNCTION_CALL 'Column'", "ETS_PRIMITIVE_TYPE_KEYWORD 'string'", "ETS_STRING ''Hello World''",
            "ETS_LINE_COMMENT '// items", "ETS_COLON ':' ETS_DOT")) assertTrue(tokens.contains(t), t)
        val util = ide.run("tokens harmonyApp/entry/src/main/ets/Util.ts")
        assertTrue(util.contains("ETS_CONSTANT 'TWICE'") && util.contains("ETS_HEX_NUMBER '0x2'") && util.contains("ETS_BLOCK_COMMENT"), util)
        // An unclosed string ends at the line break.
        assertTrue(util.contains("ETS_STRING ''open' ETS_STRING"), util)
    }

    @Test
    fun `C3 the file parses into one flat tree and folds its braces and block comments`() {
        // The first line of the psi dump is the file node, whose range starts at offset 0.
        assertTrue(ide.run("psi $page").lines()[0].startsWith("EtsPsiFile:Index.ets (0,"))
        val folds = ide.run("folds $page")
        // The sample's Index.ets yields exactly four brace folds, so any change to the sample's
        // braces changes this count.
        assertEquals(4, Regex("placeholder '\\{...}'").findAll(folds).count(), folds)
        assertTrue(ide.run("folds harmonyApp/entry/src/main/ets/Util.ts").contains("fold (0,16) lines 1-2 placeholder '/* ... */'"))
    }

    @Test
    fun `C11 to C13 the native call is indexed, highlighted and linked both ways`() {
        // Opening the three files starts their analysis; each "until" command repeats the command
        // after it until its output holds the given text, with the number as its time limit.
        ide.run("open $page")
        ide.run("open $cpp")
        ide.run("open harmonyApp/entry/src/main/cpp/include/libkn_api.h")
        assertTrue(ide.run("until add 10000 highlighters $page").contains("highlighter layer 5100 11:40-11:43 'add'"))
        assertTrue(ide.run("until add 10000 highlighters $cpp").contains("'add'"))
        val native = File(dir, "composeApp/src/ohosArm64Main/kotlin/com/example/Native.kt").path
        assertTrue(ide.run("until Native.kt 10000 goto $cpp \"^result = a\"").contains("target (KotlinDeclarationHandler): $native:8:5 'fun add(a: Int, b: Int): Int = a + b'"))
        val usages = ide.run("usages $native \"^fun a\"")
        // Usages of the Kotlin function list both the call in napi_init.cpp and the declaration in
        // the header.
        assertTrue(usages.contains("usage: ${File(dir, cpp).path}:13:22 'add'") && usages.contains("libkn_api.h:3:12 'add'"), usages)
        // Two lines inserted above the Kotlin function and saved: both ways follow it.
        ide.run("insert $native 6:1 \"// one\\n// two\\n\"")
        ide.run("save $native")
        // With two lines inserted above it, the target moves from 8:5 to 10:5, which shows the
        // link follows the saved edit rather than the old position.
        assertTrue(ide.run("until :10:5 10000 goto $cpp \"^result = a\"").contains("$native:10:5 'fun add"))
        val moved = ide.run("until libkn_api.h 10000 usages $native \"^fun a\"")
        assertTrue(moved.contains("napi_init.cpp:13:22 'add'") && moved.contains("libkn_api.h:3:12 'add'"), moved)
    }

    @Test
    fun `a NAPI wrapper whose body is the file's last line links to the call in it`() {
        val cpp = File(dir, "last.cpp").apply { writeText("static napi_value Sub(napi_env env, napi_callback_info info)\n{ return sub(env, info); }\n") }
        val link = CppMethodParser.getLinks(FileInfoUtil.getFileInfo(cpp.toPath())).single()
        assertEquals(listOf("Sub", "sub", 1, 9), listOf(link.src.str, link.dst.str, link.dst.line, link.dst.character))
    }

    @Test
    fun `a NAPI wrapper declared right below another links to the call in its own body`() {
        val cpp = File(dir, "two.cpp").apply { writeText("static napi_value Add(napi_env env, napi_callback_info info);\nstatic napi_value Sub(napi_env env, napi_callback_info info)\n{ return sub(env, info); }\n") }
        val link = CppMethodParser.getLinks(FileInfoUtil.getFileInfo(cpp.toPath())).single()
        assertEquals(listOf("Sub", "sub", 2, 9), listOf(link.src.str, link.dst.str, link.dst.line, link.dst.character))
    }
}
