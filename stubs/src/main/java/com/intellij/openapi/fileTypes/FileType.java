// Stands in for the IntelliJ Platform's FileType.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
    String getName();

    default String getDescription() { return getName(); }

    default String getDisplayName() { return getName(); }

    /**
     * Defaults to an empty extension; the platform leaves this abstract.
     */
    default String getDefaultExtension() { return ""; }

    default Icon getIcon() { return null; }

    default boolean isBinary() { return false; }

    default boolean isReadOnly() { return false; }

    default String getCharset(com.intellij.openapi.vfs.VirtualFile file, byte[] content) { return null; }
}
