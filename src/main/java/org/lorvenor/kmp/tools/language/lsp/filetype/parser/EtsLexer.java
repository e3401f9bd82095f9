/*
 * Splits ArkTS source into highlighting tokens one at a time: advance hands each token start to
 * scan, which picks a token class from the first character and sets tokenEnd through token. Each
 * identifier then goes to name, which reads the buffer before and after it to choose a role. Only
 * buffer, end and the current token bounds are kept, so a token depends on the text alone and not
 * on earlier tokens.
 */
package org.lorvenor.kmp.tools.language.lsp.filetype.parser;

import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

/**
 * Hand-written ArkTS lexer. It keeps no state between tokens (always state 0), so highlighting can
 * restart at any token start; the role of a name (declaration, type, call, import specifier, ...)
 * is read from the text around it.
 */
public class EtsLexer extends Lexer {
    /**
     * These are matched before any context rule in name, so they are always KEYWORD, even as a
     * property called type or get.
     */
    private static final Set<String> KEYWORDS = Set.of("break", "case", "catch", "class", "const", "continue",
            "debugger", "default", "delete", "do", "else", "enum", "export", "extends", "false", "finally", "for",
            "function", "if", "import", "in", "instanceof", "new", "null", "return", "super", "switch", "this",
            "throw", "true", "try", "typeof", "var", "while", "with", "as", "implements", "interface", "let",
            "private", "protected", "public", "static", "yield", "async", "await", "from", "of", "type", "declare",
            "readonly", "abstract", "get", "set", "constructor", "struct", "namespace", "keyof", "undefined");
    private static final Set<String> PRIMITIVE_TYPES = Set.of("number", "string", "boolean", "any", "unknown",
            "never", "object", "symbol", "bigint", "void");
    /**
     * A run of these characters forms one OPERATOR token, so "===" or ">>>=" come out whole.
     */
    private static final String OPERATOR_CHARS = "+-*/%=<>!&|^~?";

    private CharSequence buffer = "";
    private int end;
    private int tokenStart;
    private int tokenEnd;
    private IElementType tokenType;

    @Override
    public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
        this.buffer = buffer;
        this.end = endOffset;
        this.tokenEnd = startOffset;
        advance();
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public IElementType getTokenType() {
        return tokenType;
    }

    @Override
    public int getTokenStart() {
        return tokenStart;
    }

    @Override
    public int getTokenEnd() {
        return tokenEnd;
    }

    @Override
    public CharSequence getBufferSequence() {
        return buffer;
    }

    @Override
    public int getBufferEnd() {
        return end;
    }

    @Override
    public void advance() {
        // Each token begins where the previous one ended, so tokens cover the range without gaps;
        // a null type tells the IDE the input is over.
        tokenStart = tokenEnd;
        if (tokenStart >= end) {
            tokenType = null;
            return;
        }
        tokenType = scan(buffer.charAt(tokenStart));
    }

    private char at(int i) {
        return i < end ? buffer.charAt(i) : '\0';
    }

    private IElementType scan(char c) {
        int i = tokenStart;
        if (Character.isWhitespace(c)) {
            while (i < end && Character.isWhitespace(buffer.charAt(i))) i++;
            return token(i, TokenType.WHITE_SPACE);
        }
        if (c == '/' && at(i + 1) == '/') {
            while (i < end && buffer.charAt(i) != '\n' && buffer.charAt(i) != '\r') i++;
            return token(i, EtsTokenTypes.LINE_COMMENT);
        }
        if (c == '/' && at(i + 1) == '*') {
            i += 2;
            while (i < end && !(buffer.charAt(i) == '*' && at(i + 1) == '/')) i++;
            return token(Math.min(i + 2, end), EtsTokenTypes.BLOCK_COMMENT);
        }
        if (c == '"' || c == '\'' || c == '`') {
            // A backslash skips the next character, so "a\"b" stays one token; backtick strings
            // may span lines, and min caps an escape that steps past end.
            i++;
            while (i < end && buffer.charAt(i) != c && (c == '`' || buffer.charAt(i) != '\n')) i += buffer.charAt(i) == '\\' ? 2 : 1;
            // An unclosed '…' or "…" string ends before the line break.
            return token(Math.min(at(i) == c ? i + 1 : i, end), EtsTokenTypes.STRING);
        }
        // A hex digit must follow 0x, so "0xG" is scanned by the decimal branch instead;
        // underscores may separate digits.
        if (c == '0' && (at(i + 1) == 'x' || at(i + 1) == 'X') && Character.digit(at(i + 2), 16) >= 0) {
            i += 2;
            while (i < end && (Character.digit(buffer.charAt(i), 16) >= 0 || buffer.charAt(i) == '_')) i++;
            return token(i, EtsTokenTypes.HEX_NUMBER);
        }
        // The run also takes letters, so 1n stays whole; '.' joins only before a digit, so
        // "1.toString" ends at 1, and '+' or '-' join only after e or E, as in 2e-5.
        if (Character.isDigit(c) || c == '.' && Character.isDigit(at(i + 1))) {
            while (i < end && (Character.isLetterOrDigit(buffer.charAt(i)) || buffer.charAt(i) == '_'
                    || buffer.charAt(i) == '.' && Character.isDigit(at(i + 1))
                    || (buffer.charAt(i) == '+' || buffer.charAt(i) == '-') && (at(i - 1) == 'e' || at(i - 1) == 'E'))) i++;
            return token(i, EtsTokenTypes.NUMBER);
        }
        if (c == '@' && Character.isJavaIdentifierStart(at(i + 1))) {
            // "@Component" becomes one DECORATOR token; a lone '@' falls through to BAD_CHARACTER.
            return token(identifierEnd(i + 1), EtsTokenTypes.DECORATOR);
        }
        if (Character.isJavaIdentifierStart(c)) {
            int e = identifierEnd(i);
            // tokenEnd is set before name is called because name reads the text after the word
            // through tokenEnd.
            tokenEnd = e;
            return name(buffer.subSequence(i, e).toString());
        }
        switch (c) {
            case '.': return token(i + 1, EtsTokenTypes.DOT);
            case ',': return token(i + 1, EtsTokenTypes.COMMA);
            case ';': return token(i + 1, EtsTokenTypes.SEMICOLON);
            case ':': return token(i + 1, EtsTokenTypes.COLON);
            case '(': return token(i + 1, EtsTokenTypes.LPAREN);
            case ')': return token(i + 1, EtsTokenTypes.RPAREN);
            case '{': return token(i + 1, EtsTokenTypes.LBRACE);
            case '}': return token(i + 1, EtsTokenTypes.RBRACE);
            case '[': return token(i + 1, EtsTokenTypes.LBRACKET);
            case ']': return token(i + 1, EtsTokenTypes.RBRACKET);
            default: break;
        }
        if (OPERATOR_CHARS.indexOf(c) >= 0) {
            while (i < end && OPERATOR_CHARS.indexOf(buffer.charAt(i)) >= 0 && !(buffer.charAt(i) == '/' && (at(i + 1) == '/' || at(i + 1) == '*'))) i++;
            // Takes a '.' after a trailing '?', so "a?.b" yields the operator "?.".
            if (at(i) == '.' && buffer.charAt(i - 1) == '?') i++;
            return token(i, EtsTokenTypes.OPERATOR);
        }
        return token(i + 1, TokenType.BAD_CHARACTER);
    }

    private IElementType token(int tokenEnd, IElementType type) {
        this.tokenEnd = tokenEnd;
        return type;
    }

    private int identifierEnd(int i) {
        while (i < end && Character.isJavaIdentifierPart(buffer.charAt(i))) i++;
        return i;
    }

    /** The role of a name from the words before it and the character after it. */
    private IElementType name(String word) {
        if (KEYWORDS.contains(word)) return EtsTokenTypes.KEYWORD;
        if (PRIMITIVE_TYPES.contains(word)) return EtsTokenTypes.PRIMITIVE_TYPE_KEYWORD;
        // Context from the word before wins over everything below: "class Foo" gives
        // CLASS_DECLARATION_NAME, "x: Foo" or "new Foo" gives TYPE_CLASS.
        String prev = previousWord(tokenStart);
        switch (prev) {
            case "class": return EtsTokenTypes.CLASS_DECLARATION_NAME;
            case "struct": return EtsTokenTypes.STRUCT_DECLARATION_NAME;
            case "extends": return EtsTokenTypes.EXTENDS_TYPE_NAME;
            case "implements": return EtsTokenTypes.IMPLEMENTS_TYPE_NAME;
            case "function": return EtsTokenTypes.METHOD_DECLARATION;
            case "const": return EtsTokenTypes.CONSTANT;
            case ":": case "new": case "instanceof": case "as": return EtsTokenTypes.TYPE_CLASS;
            default: break;
        }
        if (inImplementsList(tokenStart)) return EtsTokenTypes.IMPLEMENTS_TYPE_NAME;
        if (inImportBraces(tokenStart)) return EtsTokenTypes.IMPORT_SPECIFIER;
        int next = skipSpaces(tokenEnd);
        // A name before '(' is a declaration only if the matching ')' is followed by '{' or a ':'
        // return type, it starts lower-case and no '.' precedes it: "foo(a) {" is
        // METHOD_DECLARATION, while "foo(a);", "Foo() {", "obj.foo() {" and an unclosed
        // parenthesis give FUNCTION_CALL.
        if (at(next) == '(') {
            int close = matchingParen(next);
            char after = close > 0 ? at(skipSpaces(close)) : '\0';
            boolean declaration = close > 0 && (after == '{' || after == ':') && Character.isLowerCase(word.charAt(0))
                    && !".".equals(prev);
            return declaration ? EtsTokenTypes.METHOD_DECLARATION : EtsTokenTypes.FUNCTION_CALL;
        }
        // All-caps names of two or more characters that hold a letter become CONSTANT: MAX_SIZE
        // does, A and _1 do not.
        if (word.length() > 1 && word.equals(word.toUpperCase()) && word.chars().anyMatch(Character::isLetter)) {
            return EtsTokenTypes.CONSTANT;
        }
        return EtsTokenTypes.IDENTIFIER;
    }

    private int skipSpaces(int i) {
        while (i < end && Character.isWhitespace(buffer.charAt(i))) i++;
        return i;
    }

    /** The offset after the ')' matching the '(' at open, or -1. */
    private int matchingParen(int open) {
        int depth = 0;
        // Every parenthesis counts, including ones in strings or comments; for "f(a(b))" depth
        // goes 1, 2, 1, 0 and the offset after the last ')' is returned.
        for (int i = open; i < end; i++) {
            char c = buffer.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i + 1;
        }
        return -1;
    }

    /** The word or punctuation character before offset (white space skipped), or "". */
    private String previousWord(int offset) {
        int start = previousStart(offset);
        // start == offset means nothing precedes offset; for punctuation wordEnd(start) equals
        // start, so max keeps one character, while a word is taken whole.
        return buffer.subSequence(start, start == offset ? offset : Math.max(start + 1, wordEnd(start))).toString().trim();
    }

    /** Where the word or punctuation character before offset starts. */
    private int previousStart(int offset) {
        // Only white space is skipped, so a comment between a keyword and a name hides the
        // keyword.
        int i = offset;
        while (i > 0 && Character.isWhitespace(buffer.charAt(i - 1))) i--;
        if (i == 0) return offset;
        if (!Character.isJavaIdentifierPart(buffer.charAt(i - 1))) return i - 1;
        while (i > 0 && Character.isJavaIdentifierPart(buffer.charAt(i - 1))) i--;
        return i;
    }

    private int wordEnd(int start) {
        int i = start;
        while (i < buffer.length() && Character.isJavaIdentifierPart(buffer.charAt(i))) i++;
        return i;
    }

    /** Whether offset is a later name of `implements A, B`. */
    private boolean inImplementsList(int offset) {
        int i = offset;
        while (",".equals(previousWord(i))) {
            // Steps back over ", Name" pairs: for "implements A, B, C" at C the loop moves to B,
            // then to A, where the word before is implements.
            i = previousStart(previousStart(i));
            String before = previousWord(i);
            if ("implements".equals(before)) return true;
        }
        return false;
    }

    /** Whether offset lies between the braces of `import { … }`. */
    private boolean inImportBraces(int offset) {
        // Scans back a character at a time, stopping at '}', ';' or a parenthesis; a name in
        // "import { A, B }" reaches '{' with import before it, one in "x = { a }" finds '='.
        for (int i = offset - 1; i >= 0; i--) {
            char c = buffer.charAt(i);
            if (c == '}' || c == ';' || c == '(' || c == ')') return false;
            if (c == '{') return "import".equals(previousWord(i));
        }
        return false;
    }
}
