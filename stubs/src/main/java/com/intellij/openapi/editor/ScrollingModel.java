// Stands in for the IntelliJ Platform's ScrollingModel: the stand-in editor has no viewport to scroll.
package com.intellij.openapi.editor;

public class ScrollingModel {
    public void scrollToCaret(ScrollType scrollType) { }
}
