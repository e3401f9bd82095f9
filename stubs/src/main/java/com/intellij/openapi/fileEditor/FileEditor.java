// Stands in for the IntelliJ Platform's FileEditor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditor {
    VirtualFile getFile();

    default String getName() { return "Text"; }

    default boolean isValid() { return getFile() != null && getFile().isValid(); }

    /**
     * Returns null by default, whereas the platform interface leaves getComponent abstract for
     * each editor to supply.
     */
    default javax.swing.JComponent getComponent() { return null; }

    default javax.swing.JComponent getPreferredFocusedComponent() { return getComponent(); }

    default FileEditorState getState(FileEditorStateLevel level) { return FileEditorState.INSTANCE; }

    default void setState(FileEditorState state) { }

    default boolean isModified() { return false; }

    default void selectNotify() { }

    default void deselectNotify() { }

    default void addPropertyChangeListener(java.beans.PropertyChangeListener listener) { }

    default void removePropertyChangeListener(java.beans.PropertyChangeListener listener) { }

    default FileEditorLocation getCurrentLocation() { return null; }

    default void dispose() { }
}
