/*
 * Registers the Harmony run configuration kind. One ConfigurationFactory, held in a field so each
 * getConfigurationFactories call returns the same factory, builds HarmonyRunConfiguration
 * templates whose settings live in HarmonyRunConfigurationOptions; getInstance looks up the
 * registered type rather than constructing one.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/**
 * 「Harmony」运行配置类型：唯一的工厂创建 [HarmonyRunConfiguration]。
 */
class HarmonyConfigurationType : ConfigurationType {

    private val factory = object : ConfigurationFactory(this) {
        override fun getId(): String = FACTORY_ID

        // New configurations of this kind are copied from this template, so Harmony is their
        // default name.
        override fun createTemplateConfiguration(project: Project): RunConfiguration =
            HarmonyRunConfiguration(project, this, DISPLAY_NAME)

        override fun getOptionsClass(): Class<HarmonyRunConfigurationOptions> = HarmonyRunConfigurationOptions::class.java
    }

    override fun getDisplayName(): String = DISPLAY_NAME

    override fun getConfigurationTypeDescription(): String = "Build, install, run and debug a Kotlin Multiplatform HarmonyOS app"

    override fun getIcon(): Icon = IconLoader.getIcon("/icons/ohos.png", HarmonyConfigurationType::class.java)

    override fun getId(): String = ID

    override fun getConfigurationFactories(): Array<ConfigurationFactory> = arrayOf(factory)

    companion object {
        // The IDE stores these ids with each saved configuration, so renaming ID or FACTORY_ID
        // leaves existing configurations unmatched.
        const val ID = "HarmonyConfigurationType"
        private const val FACTORY_ID = "HarmonyRunConfiguration"
        private const val DISPLAY_NAME = "Harmony"

        /** The instance the IDE registered from plugin.xml. */
        @JvmStatic
        fun getInstance(): HarmonyConfigurationType =
            ConfigurationTypeUtil.findConfigurationType(HarmonyConfigurationType::class.java)
    }
}
