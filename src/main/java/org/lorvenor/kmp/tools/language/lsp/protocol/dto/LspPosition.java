/*
 * Immutable value pairing a document URI with a line and character position, as filled in by the
 * position parser; toString renders the three fields as a brace block.
 */
package org.lorvenor.kmp.tools.language.lsp.protocol.dto;

public class LspPosition {

    public final String uri;

    public final int line, character;

    public LspPosition(String uri, int line, int character) {
        this.uri = uri;
        this.line = line;
        this.character = character;
    }

    @Override
    public String toString() {
        return "{\n" +
                "  uri: " + uri + ",\n" +
                "  line: " + line + ",\n" +
                "  character: " + character + "\n" +
                "}";
    }
}
