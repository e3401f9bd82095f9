// Stands in for the IntelliJ Platform's ScrollingModel: the line last scrolled to.
package com.intellij.openapi.editor;

public class ScrollingModel {
    private final Editor editor;
    private ScrollType lastScroll;

    ScrollingModel(Editor editor) { this.editor = editor; }

    public void scrollToCaret(ScrollType type) { lastScroll = type; }

    public ScrollType getLastScroll() { return lastScroll; }
}
