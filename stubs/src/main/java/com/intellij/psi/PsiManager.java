// Stands in for the IntelliJ Platform's PsiManager: a PsiFile for a file of the project.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiPlainTextFile;
import java.util.function.BiFunction;

public class PsiManager {
    /** How files of a registered language are parsed; the stand-in IDE sets it when a language plug-in needs it. */
    public static volatile BiFunction<Project, VirtualFile, PsiFile> fileFactory = PsiPlainTextFile::new;
    private final Project project;

    public PsiManager(Project project) { this.project = project; }

    public static PsiManager getInstance(Project project) { return project.getService(PsiManager.class); }

    public Project getProject() { return project; }

    public PsiFile findFile(VirtualFile file) {
        if (file == null || file.isDirectory() || !file.exists()) return null;
        return fileFactory.apply(project, file);
    }

    public boolean areElementsEquivalent(PsiElement a, PsiElement b) { return a == null ? b == null : a.equals(b); }
}
