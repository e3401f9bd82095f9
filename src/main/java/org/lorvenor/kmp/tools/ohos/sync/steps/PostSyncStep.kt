/*
 * Builds the HarmonyOS project model after sync. It refreshes OhosProjectDataService with the
 * project path, queues the project view to show on the UI thread, and starts code indexing. It
 * then logs the bundle, ability and product names read back from the service. checkStatus always
 * succeeds, and errors other than those handled by rethrowIfProcessCanceled become failure
 * results.
 */
package org.lorvenor.kmp.tools.ohos.sync.steps

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.steps.OhosSyncStep.StepResult
import org.lorvenor.kmp.tools.ohos.sync.CodeIndexingUtils
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectDataService
import org.lorvenor.kmp.tools.ohos.sync.rethrowIfProcessCanceled
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosProjectViewStep
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Post-sync step that generates the HarmonyOS project model.
 */
class PostSyncStep : OhosSyncStep {

    companion object {
        private val LOG = Logger.getInstance(PostSyncStep::class.java)
    }

    override fun getStepName(): String = "Post-Sync Model Generation"

    override fun checkStatus(project: Project, ohosProjectPath: Path): StepResult {
        return StepResult.success()
    }

    override fun execute(project: Project, ohosProjectPath: Path): StepResult {
        LOG.info("Generating HarmonyOS project model for: $ohosProjectPath")

        return try {
            // The KMP project root comes from project.basePath; if the base path is null, the step
            // returns a failure before touching any service.
            val kmpProjectPath = Paths.get(project.basePath ?: return StepResult.failure("Cannot get project base path"))

            // Trigger project model loading
            val projectModelService = OhosProjectDataService.getInstance(project)
            // The refresh is called before the names are read for the log below.
            projectModelService.refresh(ohosProjectPath)

            // invokeLater only queues showView, so execute does not wait for the view; success
            // means the update is scheduled, not shown.
            ApplicationManager.getApplication().invokeLater {
                OhosProjectViewStep.showView(project, kmpProjectPath, ohosProjectPath)
            }

            LOG.info("Triggering code indexing for HarmonyOS project")
            CodeIndexingUtils.triggerCodeIndexing(project, ohosProjectPath)

            val dataService = OhosProjectDataService.getInstance(project)
            LOG.info("Post-sync data: bundle=${dataService.getBundleName()}, ability=${dataService.getAbilityName()}, product=${dataService.getSelectProductName()}")

            StepResult.success(
                "Project model generated successfully",
                "HarmonyOS project structure loaded, workspace view update scheduled, and code indexing started"
            )

        } catch (e: Exception) {
            // The exception first passes through rethrowIfProcessCanceled, so a cancellation can
            // propagate instead of being logged and reported as a failure.
            rethrowIfProcessCanceled(e)
            LOG.error("Error generating project model", e)
            StepResult.failure(
                "Failed to generate project model",
                "Error: ${e.message}"
            )
        }
    }
}
