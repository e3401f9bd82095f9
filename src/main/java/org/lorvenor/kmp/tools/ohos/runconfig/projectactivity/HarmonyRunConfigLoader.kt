package org.lorvenor.kmp.tools.ohos.runconfig.projectactivity

import com.intellij.execution.RunManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.runconfig.HarmonyConfigurationType
import org.lorvenor.kmp.tools.ohos.runconfig.RunScriptManager
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath

/**
 * 为 HarmonyOS 工程准备运行：没有 Harmony 运行配置时添加一个，并把运行脚本复制到工程中。
 */
object HarmonyRunConfigLoader {

    private val LOG = Logger.getInstance(HarmonyRunConfigLoader::class.java)

    /** The name of the run configuration added for a HarmonyOS project. */
    private const val CONFIGURATION_NAME = "harmonyApp"

    /** A project whose local.properties (or default folder) points to an existing HarmonyOS project. */
    fun isHarmonyOSProject(project: Project): Boolean =
        !project.isDisposed && OhosProjectPath.hasOhosPath(project)

    /**
     * Runs under [ConfigurationCreationGuard]: once per guard release (each Gradle sync releases
     * it), so concurrent triggers add at most one configuration.
     */
    fun loadIfNeeded(project: Project) {
        if (!isHarmonyOSProject(project)) {
            LOG.info("[HarmonyOS] not a HarmonyOS project, no run configuration")
            return
        }
        val projectId = project.basePath ?: return
        if (!ConfigurationCreationGuard.tryAcquire(projectId)) return
        val runManager = RunManager.getInstance(project)
        val type = HarmonyConfigurationType.getInstance()
        if (runManager.getConfigurationSettingsList(type).isEmpty()) {
            val settings = runManager.createConfiguration(CONFIGURATION_NAME, type.configurationFactories[0])
            runManager.addConfiguration(settings)
            // An existing selection of another configuration is kept.
            if (runManager.selectedConfiguration == null) {
                runManager.selectedConfiguration = settings
            }
            LOG.info("[HarmonyOS] added run configuration $CONFIGURATION_NAME")
        }
        RunScriptManager.copyAllScriptsToProject(project)
    }
}
