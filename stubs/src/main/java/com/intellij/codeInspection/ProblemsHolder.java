// Stands in for the IntelliJ Platform's ProblemsHolder: collects what an inspection registers.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
    private final PsiFile file;
    private final List<ProblemDescriptor> results = new ArrayList<>();

    /**
     * Takes only the file, unlike the platform's holder, whose constructor also takes an
     * InspectionManager and an on-the-fly flag.
     */
    public ProblemsHolder(PsiFile file) { this.file = file; }

    public PsiFile getFile() { return file; }

    public void registerProblem(PsiElement element, String description, ProblemHighlightType type, LocalQuickFix... fixes) {
        results.add(new ProblemDescriptor(element, description, type, fixes));
    }

    public void registerProblem(PsiElement element, String description, LocalQuickFix... fixes) {
        registerProblem(element, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
    }

    public List<ProblemDescriptor> getResults() { return results; }
}
