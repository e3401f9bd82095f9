// Stands in for the IntelliJ Platform's PlatformPatterns.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;

public class PlatformPatterns {
    /**
     * The platform's version returns PsiElementPattern.Capture.
     */
    public static PsiElementPattern<PsiElement> psiElement() { return new PsiElementPattern<>(o -> o instanceof PsiElement); }

    public static <T extends PsiElement> PsiElementPattern<T> psiElement(Class<T> cl) { return new PsiElementPattern<>(cl::isInstance); }
}
