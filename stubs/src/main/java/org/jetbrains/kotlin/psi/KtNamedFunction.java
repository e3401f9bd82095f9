// Stands in for the Kotlin plug-in's KtNamedFunction.
package org.jetbrains.kotlin.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import java.util.List;

public class KtNamedFunction extends KtDeclaration {
    /**
     * Built from scanned text, unlike the plug-in's syntax-tree node.
     */
    KtNamedFunction(PsiElement parent, TextRange range, String name, int nameOffset, List<KtAnnotationEntry> annotations) { super(parent, range, name, nameOffset, annotations); }
}
