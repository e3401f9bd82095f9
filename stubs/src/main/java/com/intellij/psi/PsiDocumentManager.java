// Stands in for the IntelliJ Platform's PsiDocumentManager: documents of PSI files and back.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

public class PsiDocumentManager {
    private final Project project;

    public PsiDocumentManager(Project project) { this.project = project; }

    public static PsiDocumentManager getInstance(Project project) { return project.getService(PsiDocumentManager.class); }

    public Document getDocument(PsiFile file) { return file == null ? null : FileDocumentManager.getInstance().getDocument(file.getVirtualFile()); }

    public PsiFile getPsiFile(Document document) { return PsiManager.getInstance(project).findFile(FileDocumentManager.getInstance().getFile(document)); }

    /**
     * Does nothing here; the platform reparses the PSI from the document.
     */
    public void commitDocument(Document document) { }

    public void commitAllDocuments() { }
}
