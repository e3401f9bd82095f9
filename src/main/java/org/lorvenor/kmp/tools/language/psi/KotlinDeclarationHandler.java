/*
 * Answers Go To Declaration for elements in C/C++ header or source files. It looks up the
 * element's position in DefinitionRegistry and turns each recorded definition position back into a
 * PSI element in the same project.
 */
package org.lorvenor.kmp.tools.language.psi;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.lsp.registry.DefinitionRegistry;
import org.jetbrains.annotations.Nullable;

public class KotlinDeclarationHandler implements GotoDeclarationHandler {

    @Override
    public @Nullable PsiElement[] getGotoDeclarationTargets(@Nullable PsiElement element, int offset, Editor editor) {
        if (!PsiUtil.isCppElement(element)) {
            // Null means this handler offers no targets, and elements from other file types fall
            // through to other handlers.
            return null;
        }
        CrossPosition p = PsiUtil.getElementPosition(element);
        if (p == null) {
            return null;
        }
        List<CrossPosition> positions = DefinitionRegistry.lookup(element.getProject(), p);
        // Positions that no longer resolve to an element are dropped. If all of them are dropped
        // the result is an empty array, while an empty lookup returns null.
        if (!positions.isEmpty()) {
            List<PsiElement> result = new ArrayList<>();
            for (CrossPosition position : positions) {
                PsiElement res = PsiUtil.positionToPsiElement(element.getProject(), position);
                if (res != null) {
                    result.add(res);
                }
            }
            return result.toArray(new PsiElement[0]);
        }
        return null;
    }

}
