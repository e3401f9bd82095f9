// Stands in for the IntelliJ Platform's ScrollingModel: the stand-in editor has no viewport; it keeps the last request.
package com.intellij.openapi.editor;

public class ScrollingModel {
    private volatile ScrollType lastScroll;

    public void scrollToCaret(ScrollType scrollType) { lastScroll = scrollType; }

    public ScrollType getLastScroll() { return lastScroll; }
}
