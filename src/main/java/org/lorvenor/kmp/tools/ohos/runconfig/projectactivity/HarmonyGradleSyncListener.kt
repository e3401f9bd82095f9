/*
 * Reacts to Gradle sync results for projects that are not disposed. After a successful sync, and
 * only when the project has a basePath, it first releases the creation guard for that path. It
 * then refreshes the local.properties VFS, local properties support, the DevEco path service and,
 * when an OHOS path resolves, the OHOS project data. Last, it calls the run-configuration loader.
 * A failed sync is only logged.
 */
package org.lorvenor.kmp.tools.ohos.runconfig.projectactivity

import com.android.tools.idea.gradle.project.sync.GradleSyncListenerWithRoot
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.HarmonyLocalPropertiesSupport
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectDataService
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath

class HarmonyGradleSyncListener : GradleSyncListenerWithRoot {

    private val logger = Logger.getInstance(HarmonyGradleSyncListener::class.java)

    override fun syncSucceeded(project: Project, rootProjectPath: String) {
        if (project.isDisposed) return

        logger.info("[HarmonyOS] Gradle sync succeeded — refresh DevEco path, OHOS model, run configurations...")

        // Without a basePath, none of the later steps run, since the guard is keyed by this path.
        val projectId = project.basePath ?: return
        // This clears the flag, so a later tryAcquire for this path can succeed.
        ConfigurationCreationGuard.release(projectId)

        OhosProjectPath.refreshLocalPropertiesVfs(project)

        HarmonyLocalPropertiesSupport.ensureInProject(project)

        DevEcoPathService.getInstance(project).refresh()

        // An exception here is logged and does not stop the run-configuration loading below.
        try {
            // A null OHOS path skips the data refresh.
            OhosProjectPath.getOhosProjectPath(project)?.let {
                OhosProjectDataService.getInstance(project).refresh(it)
            }
        } catch (e: Exception) {
            logger.warn("[HarmonyOS] OhosProjectDataService.refresh after Gradle sync: ${e.message}")
        }

        HarmonyRunConfigLoader.loadIfNeeded(project)
    }

    override fun syncFailed(project: Project, errorMessage: String, rootProjectPath: String) {
        if (project.isDisposed) return
        logger.info("[HarmonyOS] Gradle sync failed: $errorMessage, skipping harmonyApp configuration check")
    }
}
