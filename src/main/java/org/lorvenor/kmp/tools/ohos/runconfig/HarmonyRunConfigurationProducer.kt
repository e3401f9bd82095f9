/*
 * Links Harmony run configurations to editor context, taking the first factory that
 * HarmonyConfigurationType registers.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

class HarmonyRunConfigurationProducer :
    LazyRunConfigurationProducer<HarmonyRunConfiguration>() {
    override fun getConfigurationFactory(): ConfigurationFactory =
        HarmonyConfigurationType.getInstance().configurationFactories[0]

    /**
     * This method and setupConfigurationFromContext both return false, so no existing
     * configuration is matched and none is set up from a context element.
     */
    override fun isConfigurationFromContext(
        configuration: HarmonyRunConfiguration,
        context: ConfigurationContext,
    ): Boolean =
        false

    override fun setupConfigurationFromContext(
        configuration: HarmonyRunConfiguration,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement>,
    ): Boolean =
        false
}
