// Stands in for the IntelliJ Platform's FileViewProvider: a file, its language and its document.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * A concrete class here, where the IntelliJ Platform's FileViewProvider is an interface.
 */
public class FileViewProvider {
    private final PsiManager manager;
    private final VirtualFile file;
    private final Language language;

    public FileViewProvider(PsiManager manager, VirtualFile file, Language language) { this.manager = manager; this.file = file; this.language = language; }

    public PsiManager getManager() { return manager; }

    public VirtualFile getVirtualFile() { return file; }

    public Language getBaseLanguage() { return language; }

    public Document getDocument() { return FileDocumentManager.getInstance().getDocument(file); }
}
