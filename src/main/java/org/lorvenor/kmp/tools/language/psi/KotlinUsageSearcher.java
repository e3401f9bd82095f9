/*
 * Adds Find Usages results for elements in Kotlin files. The element's file path, line, column and
 * name are looked up in UsageRegistry. Each recorded location that still maps onto a range in its
 * document is reported to the IDE's usage view through the processor.
 */
package org.lorvenor.kmp.tools.language.psi;

import com.intellij.find.findUsages.CustomUsageSearcher;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.util.Processor;

import java.util.List;

import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.lsp.registry.UsageRegistry;
import org.jetbrains.annotations.NotNull;

/**
 * 为 Kotlin 元素提供 {@link org.lorvenor.kmp.tools.language.lsp.registry.UsageRegistry} 中记录的引用位置。
 *
 * <p>这里对每个引用位置：
 * <ol>
 *   <li>{@link PsiUtil#createUsageInfo(com.intellij.openapi.project.Project, CrossPosition)}
 *       构造 {@code UsageInfo} → 适配为 {@code Usage};</li>
 *   <li>通过 {@code processor} 回调上报给 IDEA 的 Find Usages UI。</li>
 * </ol>
 */
class KotlinUsageSearcher extends CustomUsageSearcher {

    @Override
    public void processElementUsages(@NotNull PsiElement psiElement, @NotNull Processor<? super Usage> processor, @NotNull FindUsagesOptions findUsagesOptions) {
        if (!PsiUtil.isKotlinElement(psiElement)) {
            // Elements in other languages get no extra usages from this searcher.
            return;
        }

        CrossPosition p = PsiUtil.getElementPosition(psiElement);
        // No position exists when the element has no file, virtual file or document; then nothing
        // is reported.
        if (p == null) {
            return;
        }

        List<CrossPosition> positions = UsageRegistry.lookup(psiElement.getProject(), p);
        if (!positions.isEmpty()) {
            for (CrossPosition position : positions) {
                final UsageInfo usageInfo = PsiUtil.createUsageInfo(psiElement.getProject(), position);
                // A location whose file, document or line cannot be resolved is skipped, and the
                // remaining locations are still reported.
                if (usageInfo != null) {
                    processor.process(new UsageInfo2UsageAdapter(usageInfo));
                }
            }
        }
    }
}
