/*
 * Turns the document's whole text into folding regions by running EtsFoldingScanner over it and
 * wrapping each returned span in a FoldingDescriptor attached to the root's AST node, with the
 * span's own placeholder. The quick pass, empty text, a scan with no spans, or a root with no AST
 * node all yield no regions. Only document text is read, which is what lets the builder be
 * DumbAware and run while indexes are unavailable.
 */
package org.lorvenor.kmp.tools.language.lsp.fold;

import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilderEx;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Folding for ETS using the balanced-brace / comment scanner in {@link EtsFoldingScanner}.
 */
public final class EtsFoldingBuilder extends FoldingBuilderEx implements DumbAware {

    @Override
    public FoldingDescriptor @NotNull [] buildFoldRegions(@NotNull PsiElement root, @NotNull Document document, boolean quick) {
        // The scan runs only in the non-quick pass; quick requests always get an empty array.
        if (quick) {
            return FoldingDescriptor.EMPTY_ARRAY;
        }
        String text = document.getText();
        if (text.isEmpty()) {
            return FoldingDescriptor.EMPTY_ARRAY;
        }
        List<EtsFoldingScanner.FoldSpan> spans = EtsFoldingScanner.scan(text);
        if (spans.isEmpty()) {
            return FoldingDescriptor.EMPTY_ARRAY;
        }
        ASTNode node = root.getNode();
        if (node == null) {
            return FoldingDescriptor.EMPTY_ARRAY;
        }
        List<FoldingDescriptor> descriptors = new ArrayList<>(spans.size());
        for (EtsFoldingScanner.FoldSpan span : spans) {
            TextRange range = span.range();
            // Zero-length ranges are dropped before a descriptor is built.
            if (range.getLength() <= 0) {
                continue;
            }
            String placeholder = span.placeholder;
            descriptors.add(new FoldingDescriptor(node, range, null, Collections.emptySet()) {
                @Override
                public @Nullable String getPlaceholderText() {
                    return placeholder;
                }
            });
        }
        return descriptors.toArray(FoldingDescriptor.EMPTY_ARRAY);
    }

    @Override
    public @Nullable String getPlaceholderText(@NotNull ASTNode node) {
        // Fallback only; each descriptor built above supplies its own placeholder.
        return "...";
    }

    @Override
    public boolean isCollapsedByDefault(@NotNull ASTNode node) {
        // No region starts collapsed when a file is opened.
        return false;
    }
}
