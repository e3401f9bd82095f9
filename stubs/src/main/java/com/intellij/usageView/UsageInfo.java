// Stands in for the IntelliJ Platform's UsageInfo: a range in a file.
package com.intellij.usageView;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.openapi.vfs.VirtualFile;

public class UsageInfo {
    private final PsiFile file;
    private final int startOffset;
    private final int endOffset;

    /**
     * Takes only a file here; the platform's constructor takes any PsiElement.
     */
    public UsageInfo(PsiFile file, int startOffset, int endOffset) { this.file = file; this.startOffset = startOffset; this.endOffset = endOffset; }

    public PsiFile getFile() { return file; }

    public VirtualFile getVirtualFile() { return file.getVirtualFile(); }

    public TextRange getRangeInElement() { return new TextRange(startOffset, endOffset); }

}
