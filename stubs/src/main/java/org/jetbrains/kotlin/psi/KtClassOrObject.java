// Stands in for the Kotlin plug-in's KtClassOrObject.
package org.jetbrains.kotlin.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import java.util.ArrayList;
import java.util.List;

public class KtClassOrObject extends KtDeclaration {
    KtClassBody body;

    KtClassOrObject(PsiElement parent, TextRange range, String name, int nameOffset, List<KtAnnotationEntry> annotations) { super(parent, range, name, nameOffset, annotations); }

    public KtClassBody getBody() { return body; }

    /**
     * Body declarations count as direct children here, unlike Kotlin's PSI tree.
     */
    @Override public PsiElement[] getChildren() {
        List<PsiElement> c = new ArrayList<>(List.of(super.getChildren()));
        if (body != null) c.addAll(body.getDeclarations());
        return c.toArray(PsiElement[]::new);
    }
}
