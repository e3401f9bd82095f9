// Stands in for the IntelliJ Platform's InsertionContext.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class InsertionContext {
    private final Editor editor;
    private final PsiFile file;
    private final int startOffset;
    private final int tailOffset;

    public InsertionContext(Editor editor, PsiFile file, int startOffset, int tailOffset) {
        this.editor = editor;
        this.file = file;
        this.startOffset = startOffset;
        this.tailOffset = tailOffset;
    }

    public Editor getEditor() { return editor; }

    public Document getDocument() { return editor.getDocument(); }

    public PsiFile getFile() { return file; }

    public Project getProject() { return editor.getProject(); }

    public int getStartOffset() { return startOffset; }

    public int getTailOffset() { return tailOffset; }

    public int getSelectionEndOffset() { return tailOffset; }

    /**
     * Does nothing here, whereas the platform's version commits the document so that the PSI
     * reflects the inserted text.
     */
    public void commitDocument() { }

    public void setAddCompletionChar(boolean add) { }
}
