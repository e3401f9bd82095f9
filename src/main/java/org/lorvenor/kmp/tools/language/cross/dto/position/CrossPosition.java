/*
 * Marks a span in a document by uri, zero-or-more line, starting character and width, where the
 * width is either taken from the matched text or given directly.
 */
package org.lorvenor.kmp.tools.language.cross.dto.position;

public class CrossPosition {

    public final String uri;

    public final int line;

    public final int character;

    public final String str;

    public final int width;

    public CrossPosition(String uri, int line, int character, String str) {
        this.uri = uri;
        this.line = line;
        this.character = character;
        this.str = str;
        // Width is the text length, so str "foo" at character 4 covers 4 up to 7; a null str
        // throws here.
        this.width = str.length();
    }

    public CrossPosition(String uri, int line, int character, int width) {
        this.uri = uri;
        this.line = line;
        this.character = character;
        // No text is kept on this path, so str is empty and width alone defines the span.
        this.str = "";
        this.width = width;
    }

    @Override
    public String toString() {
        return "{\n" +
                "  uri: " + uri + "\n" +
                "  line: " + line + "\n" +
                "  character: " + character + "\n" +
                "  str: " + str + "\n" +
                "}";
    }

}
