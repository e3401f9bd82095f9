// Stands in for the IntelliJ Platform's CustomUsageSearcher.
package com.intellij.find.findUsages;

import com.intellij.psi.PsiElement;
import com.intellij.usages.Usage;
import com.intellij.util.Processor;

public abstract class CustomUsageSearcher {
    public abstract void processElementUsages(PsiElement element, Processor<? super Usage> processor, FindUsagesOptions options);
}
