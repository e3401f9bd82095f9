// Stands in for the IntelliJ Platform's PsiFile.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    PsiFile[] EMPTY_ARRAY = new PsiFile[0];

    String getName();

    VirtualFile getVirtualFile();

    @Override Project getProject();

    @Override default PsiFile getContainingFile() { return this; }

    @Override default PsiElement getParent() { return null; }

    default PsiFile getOriginalFile() { return this; }

    default FileType getFileType() { VirtualFile f = getVirtualFile(); return f == null ? null : f.getFileType(); }

    default PsiDirectory getContainingDirectory() { return null; }

    /**
     * Always 0 here; the platform's stamp grows with each change to the file.
     */
    default long getModificationStamp() { return 0; }
}
