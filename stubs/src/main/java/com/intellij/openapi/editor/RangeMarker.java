// Stands in for the IntelliJ Platform's RangeMarker: a range of a document that moves with its later edits.
package com.intellij.openapi.editor;

public interface RangeMarker {
    int getStartOffset();

    boolean isValid();

    void dispose();
}
