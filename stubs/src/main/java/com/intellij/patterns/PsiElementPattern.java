// Stands in for the IntelliJ Platform's PsiElementPattern: conditions on a PSI element, all of which must hold.
package com.intellij.patterns;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import java.util.function.Predicate;

public class PsiElementPattern<T extends PsiElement> implements ElementPattern<T> {
    private final Predicate<Object> condition;

    PsiElementPattern(Predicate<Object> condition) { this.condition = condition; }

    @Override public boolean accepts(Object o) { return condition.test(o); }

    public PsiElementPattern<T> withLanguage(Language language) {
        return new PsiElementPattern<>(condition.and(o -> ((PsiElement) o).getLanguage() == language));
    }

    public PsiElementPattern<T> and(ElementPattern<?> other) { return new PsiElementPattern<>(condition.and(other::accepts)); }
}
