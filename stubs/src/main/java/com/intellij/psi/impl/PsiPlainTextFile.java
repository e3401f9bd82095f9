// Stands in for the IntelliJ Platform's plain-text PsiFile: the file's text, whose leaves are its words.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class PsiPlainTextFile implements PsiFile {
    private final Project project;
    private final VirtualFile file;

    public PsiPlainTextFile(Project project, VirtualFile file) { this.project = project; this.file = file; }

    public Document getDocument() { return FileDocumentManager.getInstance().getDocument(file); }

    @Override public String getName() { return file.getName(); }

    @Override public VirtualFile getVirtualFile() { return file; }

    @Override public Project getProject() { return project; }

    /**
     * Gives Language.ANY here, where the platform's plain-text file reports the plain-text
     * language.
     */
    @Override public Language getLanguage() { return Language.ANY; }

    @Override public String getText() { return getDocument().getText(); }

    @Override public TextRange getTextRange() { return new TextRange(0, getDocument().getTextLength()); }

    /** The word (letters, digits, '_', '.') around an offset, as a leaf of this file. */
    @Override public PsiElement findElementAt(int offset) {
        // Splits the text into words here; the platform's plain-text file holds one leaf covering
        // all of its text, and findElementAt returns that leaf.
        String text = getText();
        int start = Math.min(offset, text.length());
        int end = start;
        while (start > 0 && isWordChar(text.charAt(start - 1))) start--;
        while (end < text.length() && isWordChar(text.charAt(end))) end++;
        if (start == end && end < text.length()) end++;
        return new Leaf(this, new TextRange(start, end));
    }

    private static boolean isWordChar(char c) { return Character.isLetterOrDigit(c) || c == '_' || c == '.'; }

    @Override public boolean equals(Object o) { return o instanceof PsiPlainTextFile p && p.file.equals(file); }

    @Override public int hashCode() { return file.hashCode(); }

    @Override public String toString() { return "PsiFile:" + getName(); }

    /** A word; an identifier is named, as identifiers are in the host's C/C++ PSI. */
    record Leaf(PsiPlainTextFile parent, TextRange range) implements com.intellij.psi.PsiNamedElement {
        @Override public String getText() { return range.substring(parent.getText()); }

        @Override public String getName() { String t = getText(); return t.matches("[A-Za-z_][A-Za-z0-9_]*") ? t : null; }

        @Override public TextRange getTextRange() { return range; }

        @Override public PsiElement getParent() { return parent; }
    }
}
