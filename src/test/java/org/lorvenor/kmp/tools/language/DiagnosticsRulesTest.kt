/*
 * Unit tests for the diagnostic and position helpers. The first test writes a few target files and
 * a page with five imports, then asks EtsLspRelativeImportFalsePositiveFilter about diagnostics
 * whose range covers a chosen substring of a line. The others feed messages to
 * ArkTsDidYouMeanParser, offsets and ranges to LspDocumentOffsets, and JSON to PositionParser and
 * to the protocol Gson setup.
 */
package org.lorvenor.kmp.tools.language

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.lorvenor.kmp.tools.language.lsp.config.LspProtocolGson
import org.lorvenor.kmp.tools.language.lsp.diagnostics.ArkTsDidYouMeanParser
import org.lorvenor.kmp.tools.language.lsp.diagnostics.EtsLspRelativeImportFalsePositiveFilter
import org.lorvenor.kmp.tools.language.lsp.protocol.parser.PositionParser
import org.lorvenor.kmp.tools.language.util.LspDocumentOffsets
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The rules C5/C6 and the LSP position traffic rest on: the relative-import filter, "did you mean", offsets ↔ positions. */
class DiagnosticsRulesTest {
    @Test
    fun `only diagnostics on relative imports that resolve on disk are dropped`(@TempDir dir: File) {
        listOf("common/Util.ets", "pages/utils.ts", "pages/lib/index.ets").forEach { File(dir, it).apply { parentFile.mkdirs() }.writeText("") }
        // Forty "../" steps are more than the page's folder depth, so the last import climbs past
        // the file system root.
        val up = "../".repeat(40)
        val text = "import { twice } from '../common/Util';\nimport g from './Gone';\nimport u from 'utils';\nimport l from './lib';\nimport r from '${up}x';\n"
        val page = File(dir, "pages/Calc.ets").apply { writeText(text) }
        val vf = LocalFileSystem.getInstance().findFileByPath(page.path)!!
        val doc = Document(text)
        // Builds a diagnostic whose range covers the first occurrence of find on the given 0-based
        // line, and returns whether the filter would suppress it.
        fun drops(line: Int, find: String, message: String, code: String? = null, severity: DiagnosticSeverity = DiagnosticSeverity.Error): Boolean {
            val start = doc.getLineStartOffset(line) + doc.getText(TextRange(doc.getLineStartOffset(line), doc.getLineEndOffset(line))).indexOf(find)
            val range = Range(LspDocumentOffsets.positionFromOffset(doc, start), LspDocumentOffsets.positionFromOffset(doc, start + find.length))
            return EtsLspRelativeImportFalsePositiveFilter.shouldSuppressDiagnostic(vf, doc, Diagnostic(range, message, severity, "ets", code))
        }
        val cannot = "Cannot find module"
        // Severity matters: the same resolving import reported as a Hint is kept. The code may be
        // 2307, TS2307 or absent, and a missing file, a climb past the root or another message
        // keeps the diagnostic.
        assertEquals(listOf(true, false, false, true, false, true, true, false, false),
            listOf(drops(0, "'../common/Util'", "$cannot '../common/Util'.", "2307"),
                drops(0, "'../common/Util'", "Module '\"../common/Util\"' has no exported member 'y'."),
                drops(0, "'../common/Util'", "$cannot '../common/Util'.", "2307", DiagnosticSeverity.Hint),
                drops(0, "{ twice }", "$cannot '../common/Util'.", "TS2307"), // the literal is taken from the line
                drops(1, "'./Gone'", "$cannot './Gone'.", "2307"),
                drops(2, "'utils'", "$cannot 'utils'."), // a bare name is looked up beside the importer
                drops(3, "'./lib'", "$cannot './lib'.", "2307"), // a folder with index.ets
                drops(4, "x'", "$cannot '${up}x'.", "2307"), // climbing past the root
                drops(2, "u", "Cannot find name 'u'.", "2304")))
    }

    @Test
    fun `did-you-mean messages give the wrong and the suggested name`() {
        fun names(msg: String?) = ArkTsDidYouMeanParser.parse(msg)?.let { "${it.wrongName}>${it.suggestedName}" }
        // Curly quotes, double quotes and HTML tags around the names are stripped, and the
        // suggestion may follow a line break or "Did you mean to write".
        assertEquals(listOf("labl>labal", "labl>labal", "labl>labal", "lenght>length", "hypiu>hypium", "colr>color", null, null),
            listOf(names("Cannot find name 'labl'. Did you mean 'labal'?"),
                names("Cannot find name \u2018labl\u2019. Did you mean \u201Clabal\u201D?"),
                names("Cannot find name '<em>labl</em>'. Did you mean '<b>labal</b>'?"),
                names("Property 'lenght' does not exist on type 'string'.\n  Did you mean 'length'?"),
                // The server's wording (TS 2724).
                names("'\"../common/Util\"' has no exported member named 'hypiu'. Did you mean 'hypium'?"),
                names("Object literal may only specify known properties, but 'colr' does not exist in type 'Opts'. Did you mean to write 'color'?"),
                names("Cannot find name 'zzqx'."), names(null)))
    }

    @Test
    fun `offsets and LSP positions convert both ways up to the end of the last line`() {
        // Round trip for every offset, including text.length, on text with and without a trailing
        // empty line.
        for (text in listOf("ab\ncd\nef", "ab\n\n")) {
            val doc = Document(text)
            for (offset in 0..text.length) assertEquals(offset, LspDocumentOffsets.offsetFromPosition(doc, LspDocumentOffsets.positionFromOffset(doc, offset)))
        }
        val doc = Document("ab\n    foo()\nef")
        assertEquals(Position(2, 2), LspDocumentOffsets.positionFromOffset(doc, 15))
        // Lines outside the document clamp to the first / last line.
        assertEquals(listOf(13, 1), listOf(LspDocumentOffsets.offsetFromPosition(doc, Position(9, 0)), LspDocumentOffsets.offsetFromPosition(doc, Position(-1, 1))))
        fun clamped(a: Position, b: Position) = LspDocumentOffsets.clampedTextRangeFromLspRange(doc, Range(a, b))
        // A reversed range collapses; an empty one is widened to one character except at the end.
        assertEquals(listOf(TextRange(3, 4), TextRange(15, 15)), listOf(clamped(Position(1, 0), Position(0, 0)), clamped(Position(2, 2), Position(2, 2))))
        // A definition at character 0 lands past the indentation.
        assertEquals(7, LspDocumentOffsets.adjustDefinitionCaretOffset(doc, Position(1, 0), 3))
    }

    @Test
    fun `positions are read from requests and from server JSON with defaults for what is missing`() {
        // When params is not an object, as here where it is a number, the result has a null uri
        // and 0 for line and character.
        val p = PositionParser.parse(JsonParser.parseString("""{"params":{"textDocument":{"uri":"file:///a.ets"},"position":{"line":3,"character":4}}}""").asJsonObject)
        val bad = PositionParser.parse(JsonParser.parseString("""{"params":5}""").asJsonObject)
        assertEquals(listOf("file:///a.ets", 3, 4, null, 0, 0), listOf(p.uri, p.line, p.character, bad.uri, bad.line, bad.character))
        val gson = GsonBuilder().also { LspProtocolGson.configure(it) }.create()
        // The Gson setup reads column, col or character, preferring character, and accepts a line
        // given as a string. Negative or non-numeric values, and even a JSON null, give
        // Position(0, 0).
        assertEquals(listOf(Position(2, 5), Position(4, 3), Position(0, 0), Position(0, 0)),
            listOf("""{"line":2,"column":5}""", """{"character":3,"col":9,"line":"4"}""", """{"line":-1,"character":true}""", "null")
                .map { gson.fromJson(it, Position::class.java) })
    }
}
