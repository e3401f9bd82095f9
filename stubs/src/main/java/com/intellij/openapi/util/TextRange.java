// Stands in for the IntelliJ Platform's TextRange: a start and end offset.
package com.intellij.openapi.util;

public class TextRange {
    private final int startOffset;
    private final int endOffset;

    /**
     * Takes any offsets in this stub, while IntelliJ asserts a start of zero or more that is no
     * greater than the end.
     */
    public TextRange(int startOffset, int endOffset) { this.startOffset = startOffset; this.endOffset = endOffset; }

    public static TextRange create(int start, int end) { return new TextRange(start, end); }

    public static TextRange from(int offset, int length) { return new TextRange(offset, offset + length); }

    public int getStartOffset() { return startOffset; }

    public int getEndOffset() { return endOffset; }

    public int getLength() { return endOffset - startOffset; }

    public boolean isEmpty() { return startOffset == endOffset; }

    public boolean contains(int offset) { return startOffset <= offset && offset < endOffset; }

    public boolean containsOffset(int offset) { return startOffset <= offset && offset <= endOffset; }

    public boolean intersects(TextRange other) { return startOffset <= other.endOffset && other.startOffset <= endOffset; }

    public String substring(String text) { return text.substring(startOffset, endOffset); }

    @Override public boolean equals(Object o) {
        return o instanceof TextRange r && r.startOffset == startOffset && r.endOffset == endOffset;
    }

    @Override public int hashCode() { return startOffset * 31 + endOffset; }

    @Override public String toString() { return "(" + startOffset + "," + endOffset + ")"; }
}
