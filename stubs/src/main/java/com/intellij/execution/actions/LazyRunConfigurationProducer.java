// Stands in for the IntelliJ Platform's LazyRunConfigurationProducer (extension com.intellij.runConfigurationProducer).
package com.intellij.execution.actions;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

public abstract class LazyRunConfigurationProducer<T extends RunConfiguration> {
    public abstract ConfigurationFactory getConfigurationFactory();

    public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);

    /**
     * Nothing in this stub calls it; the platform's producer calls it when creating a
     * configuration.
     */
    protected abstract boolean setupConfigurationFromContext(T configuration, ConfigurationContext context, Ref<PsiElement> sourceElement);
}
