// Stands in for the IntelliJ Platform's CompletionParameters.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class CompletionParameters {
    private final PsiElement position;
    private final PsiFile originalFile;
    private final Editor editor;
    private final int offset;
    private final CompletionType completionType;
    private final int invocationCount;

    public CompletionParameters(PsiElement position, PsiFile originalFile, Editor editor, int offset, CompletionType completionType, int invocationCount) {
        this.position = position;
        this.originalFile = originalFile;
        this.editor = editor;
        this.offset = offset;
        this.completionType = completionType;
        this.invocationCount = invocationCount;
    }

    public PsiElement getPosition() { return position; }

    public PsiFile getOriginalFile() { return originalFile; }

    /**
     * Looks up the element at the caret offset, whereas the platform uses the start offset of the
     * completion position.
     */
    public PsiElement getOriginalPosition() { return originalFile.findElementAt(offset); }

    public Editor getEditor() { return editor; }

    public int getOffset() { return offset; }

    public CompletionType getCompletionType() { return completionType; }

    public int getInvocationCount() { return invocationCount; }

    public boolean isAutoPopup() { return invocationCount == 0; }
}
