// Stands in for the IntelliJ Platform's FormattingService.
package com.intellij.formatting.service;

import com.intellij.psi.PsiFile;
import java.util.Set;

public interface FormattingService {
    boolean canFormat(PsiFile file);

    Set<Feature> getFeatures();

    enum Feature { FORMAT_FRAGMENTS, AD_HOC_FORMATTING, OPTIMIZE_IMPORTS }
}
