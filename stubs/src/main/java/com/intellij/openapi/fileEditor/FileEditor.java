// Stands in for the IntelliJ Platform's FileEditor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditor {
    VirtualFile getFile();

    default String getName() { return "Text"; }

    default boolean isValid() { return getFile() != null && getFile().isValid(); }
}
