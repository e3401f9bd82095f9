// Stands in for the IntelliJ Platform's CompletionContributor: providers by completion type and place.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.util.ProcessingContext;
import java.util.ArrayList;
import java.util.List;

public abstract class CompletionContributor {
    private final List<Object[]> providers = new ArrayList<>();

    protected void extend(CompletionType type, ElementPattern<?> place, CompletionProvider<CompletionParameters> provider) {
        providers.add(new Object[]{type, place, provider});
    }

    @SuppressWarnings("unchecked")
    public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
        // Providers run in the order they were added. The platform runs those registered for the
        // completion type before those registered with a null type.
        for (Object[] p : providers) {
            if (result.isStopped()) return;
            ElementPattern<?> place = (ElementPattern<?>) p[1];
            ProcessingContext context = new ProcessingContext();
            if ((p[0] == null || p[0] == parameters.getCompletionType()) && place.accepts(parameters.getPosition(), context)) {
                ((CompletionProvider<CompletionParameters>) p[2]).addCompletionVariants(parameters, context, result);
            }
        }
    }

    public void beforeCompletion(CompletionInitializationContext context) { }
}
