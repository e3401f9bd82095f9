// Stands in for the IntelliJ Platform's CopyPasteManager: the clipboard (kept here, as a headless IDE has none).
package com.intellij.openapi.ide;

import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();
    private volatile Transferable contents;

    public static CopyPasteManager getInstance() { return INSTANCE; }

    public void setContents(Transferable content) { contents = content; }

    public Transferable getContents() { return contents; }
}
