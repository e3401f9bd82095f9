// Stands in for the IntelliJ Platform's LocalInspectionTool.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElementVisitor;

public abstract class LocalInspectionTool {
    public String getShortName() { return getClass().getSimpleName().replaceFirst("Inspection$", ""); }

    public abstract PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly);

    public String getStaticDescription() { return null; }
}
