// Stands in for the IntelliJ Platform's XSourcePosition: a line (0-based) and offset in a file.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

public interface XSourcePosition {
    int getLine();

    int getOffset();

    VirtualFile getFile();
}
