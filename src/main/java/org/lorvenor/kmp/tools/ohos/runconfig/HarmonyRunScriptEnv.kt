/*
 * Copies run settings from the project's local properties into a child process environment: the
 * Gradle module, a publish task chosen by build mode, the combined Gradle task path and the entry
 * module name. The GeneralCommandLine overload passes that command line's environment map to the
 * map overload, which does the work.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.HarmonyLocalPropertiesSupport

/**
 * 将本地属性中的 Gradle 模块、发布任务与 entry 模块写入子进程环境变量。
 */
object HarmonyRunScriptEnv {

    const val ENV_GRADLE_MODULE = "OHOS_KMP_RUN_GRADLE_MODULE"
    const val ENV_PUBLISH_TASK = "OHOS_KMP_RUN_PUBLISH_TASK"
    const val ENV_GRADLE_TASK = "OHOS_KMP_RUN_GRADLE_TASK"
    const val ENV_ENTRY_MODULE = "OHOS_KMP_RUN_ENTRY_MODULE"

    fun applyTo(
        commandLine: GeneralCommandLine,
        project: Project,
        buildMode: String,
        entryModuleName: String,
    ) {
        applyTo(commandLine.environment, project, buildMode, entryModuleName)
    }

    fun applyTo(
        environment: MutableMap<String, String>,
        project: Project,
        buildMode: String,
        entryModuleName: String,
    ) {
        val gradleModule = HarmonyLocalPropertiesSupport.getKmpGradleModule(project)
        val publishTask =
            if (buildMode == "release") {
                HarmonyLocalPropertiesSupport.getPublishReleaseTask(project)
            } else {
                HarmonyLocalPropertiesSupport.getPublishDebugTask(project)
            }
        environment[ENV_GRADLE_MODULE] = gradleModule
        environment[ENV_PUBLISH_TASK] = publishTask
        // Joins module and task into a Gradle path: module shared with task publishDebug gives
        // :shared:publishDebug.
        environment[ENV_GRADLE_TASK] = ":$gradleModule:$publishTask"
        environment[ENV_ENTRY_MODULE] = entryModuleName
    }
}
