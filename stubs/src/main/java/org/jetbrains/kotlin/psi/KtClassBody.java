// Stands in for the Kotlin plug-in's KtClassBody: the declarations between a class's braces.
package org.jetbrains.kotlin.psi;

import java.util.List;

public class KtClassBody {
    private final List<KtDeclaration> declarations;

    KtClassBody(KtClassOrObject owner, String text, int from, int to) { declarations = KtDeclaration.scan(owner, text, from, to); }

    public List<KtDeclaration> getDeclarations() { return declarations; }
}
