// Stands in for the IntelliJ Platform's PsiTreeChangeEvent: which file's tree changes.
package com.intellij.psi;

import java.util.EventObject;

public class PsiTreeChangeEvent extends EventObject {
    private final PsiFile file;

    public PsiTreeChangeEvent(PsiManager manager, PsiFile file) {
        super(manager);
        this.file = file;
    }

    public PsiFile getFile() { return file; }

    public PsiElement getParent() { return file; }

    public PsiElement getElement() { return file; }
}
