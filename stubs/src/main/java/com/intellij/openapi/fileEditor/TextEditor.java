// Stands in for the IntelliJ Platform's TextEditor: a file editor around an Editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;

public class TextEditor implements FileEditor {
    private final Editor editor;

    public TextEditor(Editor editor) { this.editor = editor; }

    public Editor getEditor() { return editor; }

    @Override public VirtualFile getFile() { return editor.getVirtualFile(); }
}
