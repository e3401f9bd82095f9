// Stands in for the IntelliJ Platform's CaretModel: one caret offset.
package com.intellij.openapi.editor;

public class CaretModel {
    private int offset;

    public int getOffset() { return offset; }

    public void moveToOffset(int offset) { this.offset = offset; }
}
