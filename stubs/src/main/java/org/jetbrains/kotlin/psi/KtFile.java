// Stands in for the Kotlin plug-in's KtFile: a .kt file whose declarations come from a small scanner of its text.
package org.jetbrains.kotlin.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import java.util.List;

public class KtFile implements PsiFile {
    public static final Language KOTLIN = new Language("kotlin") { };
    private final Project project;
    private final VirtualFile file;

    public KtFile(Project project, VirtualFile file) { this.project = project; this.file = file; }

    /**
     * Each call rescans the document text into new objects, whereas Kotlin's KtFile keeps one
     * parsed tree.
     */
    public List<KtDeclaration> getDeclarations() { String t = getText(); return KtDeclaration.scan(this, t, 0, t.length()); }

    /**
     * Only declarations are returned, while Kotlin's file also has package and import children.
     */
    @Override public PsiElement[] getChildren() { return getDeclarations().toArray(PsiElement[]::new); }

    /** The deepest element at the offset: a declaration's name identifier or annotation entry, else the declaration. */
    @Override public PsiElement findElementAt(int offset) { return KtDeclaration.deepest(this, offset); }

    public Document getDocument() { return FileDocumentManager.getInstance().getDocument(file); }

    @Override public String getName() { return file.getName(); }

    @Override public VirtualFile getVirtualFile() { return file; }

    @Override public Project getProject() { return project; }

    @Override public Language getLanguage() { return KOTLIN; }

    @Override public String getText() { return getDocument().getText(); }

    @Override public TextRange getTextRange() { return new TextRange(0, getText().length()); }

    @Override public boolean equals(Object o) { return o instanceof KtFile k && k.file.equals(file); }

    @Override public int hashCode() { return file.hashCode(); }

    @Override public String toString() { return "KtFile: " + getName(); }
}
