/*
 * Tokenises ETS source text with EtsLexer and checks which token types it produces and what text
 * each one covers. The lex helper runs the lexer from a chosen offset in state 0 and drops
 * whitespace. It renders each token as its type name without the ETS_ prefix, followed by its
 * text, so each test compares plain string lists. The tests cover where literals and comments end,
 * the roles names take from their neighbours, a call with no closing parenthesis, and whether a
 * restart at a token start reproduces the rest of a full pass.
 */
package org.lorvenor.kmp.tools.language

import org.lorvenor.kmp.tools.language.lsp.filetype.parser.EtsLexer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The lexer rules the highlighter (C2) rests on: literal and comment ends, name roles, restart at state 0. */
class EtsLexerTest {
    /**
     * Lexes from offset from to the end of text, starting in state 0, and returns one entry per
     * token. For example, the text 0x1F_a becomes "HEX_NUMBER 0x1F_a".
     */
    private fun lex(text: String, from: Int = 0): List<String> {
        val lexer = EtsLexer()
        lexer.start(text, from, text.length, 0)
        val out = mutableListOf<String>()
        // The lexer reports a null tokenType once it has passed the end of the range, which ends
        // the loop.
        while (lexer.tokenType != null) {
            val t = lexer.tokenType.toString().removePrefix("ETS_")
            // Whitespace is left out so that expected lists hold only meaningful tokens. The
            // restart test below counts tokens the same way.
            if (t != "WHITE_SPACE") out += "$t ${text.substring(lexer.tokenStart, lexer.tokenEnd)}"
            lexer.advance()
        }
        return out
    }

    @Test
    fun `strings, numbers and comments end where the language ends them, closed or not`() {
        // In the Kotlin source, \\ is one backslash, so the first token is 'a\'b' with the escaped
        // quote kept inside it. The backtick literal runs across the newline.
        assertEquals(listOf("STRING 'a\\'b'", "STRING \"c\"", "STRING `d\ne`", "HEX_NUMBER 0x1F_a", "NUMBER 1.5e-3"),
            lex("'a\\'b' \"c\" `d\ne` 0x1F_a 1.5e-3"))
        // An unclosed '…' / "…" ends before the line break; an unclosed `…` and /* … run to the end.
        assertEquals(listOf("STRING 'open", "IDENTIFIER x", "STRING \"two", "IDENTIFIER y", "STRING `tpl\nz"), lex("'open\nx \"two\ny `tpl\nz"))
        // The line comment stops before \r\n, so the line break lexes as whitespace and drops out.
        // The closed block comment spans its newline.
        assertEquals(listOf("LINE_COMMENT // c", "IDENTIFIER x", "BLOCK_COMMENT /* a\n*/", "BLOCK_COMMENT /* open"), lex("// c\r\nx /* a\n*/ /* open"))
    }

    @Test
    fun `names take their role from the words around them`() {
        val text = "import { twice, Other } from 'x';\n@Entry\nstruct Index {}\nclass A extends B implements C, D {\n" +
            "  build() {\n    Column()\n    this.inc(MAX)\n  }\n}\nfunction helper(a: number): Foo { return new Bar() }\nconst k = 0"
        // Keeps only tokens whose type is a role rather than plain KEYWORD, IDENTIFIER or
        // PRIMITIVE_TYPE_KEYWORD, and whose text starts with a letter or @. Strings, numbers and
        // punctuation therefore fall out: "STRING 'x'" starts with a quote and "NUMBER 0" with a
        // digit.
        val roles = lex(text).filter { it.substringBefore(' ') !in setOf("KEYWORD", "IDENTIFIER", "PRIMITIVE_TYPE_KEYWORD") && it[it.indexOf(' ') + 1].let { c -> c.isLetter() || c == '@' } }
        assertEquals(listOf("IMPORT_SPECIFIER twice", "IMPORT_SPECIFIER Other", "DECORATOR @Entry", "STRUCT_DECLARATION_NAME Index",
            "CLASS_DECLARATION_NAME A", "EXTENDS_TYPE_NAME B", "IMPLEMENTS_TYPE_NAME C", "IMPLEMENTS_TYPE_NAME D", "METHOD_DECLARATION build",
            "FUNCTION_CALL Column", "FUNCTION_CALL inc", "CONSTANT MAX", "METHOD_DECLARATION helper", "TYPE_CLASS Foo", "TYPE_CLASS Bar",
            "CONSTANT k"), roles)
    }

    @Test
    fun `a call still being typed, with no closing parenthesis, is a call`() {
        // The input ends right after a, yet foo is still reported as FUNCTION_CALL, so the call
        // role does not depend on a matching ).
        assertEquals(listOf("FUNCTION_CALL foo", "LPAREN (", "IDENTIFIER a"), lex("foo(a"))
    }

    @Test
    fun `restarting at any token start with state 0 gives the same tokens as lexing from the top`() {
        val text = "import { a } from './m'\nclass K implements I, J { run(): void { call(1) } }\n"
        val all = lex(text)
        // A second lexer walks the same text in parallel, and each of its token starts becomes a
        // restart point.
        val lexer = EtsLexer().apply { start(text, 0, text.length, 0) }
        var skipped = 0
        while (lexer.tokenType != null) {
            // Restarting with state 0 is only valid if the lexer really is in state 0 at every
            // token start, so that is checked first.
            assertEquals(0, lexer.state)
            assertEquals(all.drop(skipped), lex(text, lexer.tokenStart), "restart at ${lexer.tokenStart}")
            // skipped counts only non-whitespace tokens, because lex drops whitespace. A restart
            // at a whitespace token must therefore yield the same list as one at the token after
            // it.
            if (lexer.tokenType.toString() != "WHITE_SPACE") skipped++
            lexer.advance()
        }
    }
}
