// Stands in for the IntelliJ Platform's PsiElement.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
    PsiElement[] EMPTY_ARRAY = new PsiElement[0];

    String getText();

    TextRange getTextRange();

    PsiElement getParent();

    default PsiElement[] getChildren() { return EMPTY_ARRAY; }

    default PsiElement getFirstChild() { PsiElement[] c = getChildren(); return c.length == 0 ? null : c[0]; }

    default PsiElement getLastChild() { PsiElement[] c = getChildren(); return c.length == 0 ? null : c[c.length - 1]; }

    default PsiElement getNextSibling() { return sibling(1); }

    default PsiElement getPrevSibling() { return sibling(-1); }

    private PsiElement sibling(int step) {
        PsiElement parent = getParent();
        if (parent == null) return null;
        PsiElement[] c = parent.getChildren();
        for (int i = 0; i < c.length; i++) if (c[i] == this) return i + step >= 0 && i + step < c.length ? c[i + step] : null;
        return null;
    }

    default PsiFile getContainingFile() { PsiElement p = getParent(); return p == null ? null : p.getContainingFile(); }

    default Project getProject() { PsiFile f = getContainingFile(); return f == null ? null : f.getProject(); }

    default Language getLanguage() { PsiFile f = getContainingFile(); return f == null ? Language.ANY : f.getLanguage(); }

    default int getTextOffset() { return getTextRange().getStartOffset(); }

    default int getStartOffsetInParent() {
        PsiElement p = getParent();
        return p == null ? 0 : getTextRange().getStartOffset() - p.getTextRange().getStartOffset();
    }

    default int getTextLength() { return getTextRange().getLength(); }

    /**
     * Always true here; the platform marks an element invalid once its file is reparsed or
     * deleted.
     */
    default boolean isValid() { return true; }

    default boolean isPhysical() { return true; }

    default PsiElement getNavigationElement() { return this; }

    default PsiElement getOriginalElement() { return this; }

    default PsiReference getReference() { return null; }

    default com.intellij.lang.ASTNode getNode() { return null; }

    default void accept(PsiElementVisitor visitor) { visitor.visitElement(this); }

    default void acceptChildren(PsiElementVisitor visitor) { for (PsiElement c : getChildren()) c.accept(visitor); }

    default PsiElement findElementAt(int offset) {
        for (PsiElement c : getChildren()) {
            TextRange r = c.getTextRange();
            int start = getTextRange().getStartOffset();
            if (r.getStartOffset() - start <= offset && offset < r.getEndOffset() - start) {
                PsiElement deeper = c.findElementAt(offset - (r.getStartOffset() - start));
                return deeper != null ? deeper : c;
            }
        }
        return null;
    }

    /**
     * Always null here, since nothing is stored; the platform's elements return what putUserData
     * stored.
     */
    default <T> T getUserData(com.intellij.openapi.util.Key<T> key) { return null; }
}
