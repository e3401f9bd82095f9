/*
 * Validates the HarmonyOS project structure before sync. execute first refreshes the DevEco path
 * service, then runs OhosProjectValidator on the project path. It maps the validator's isValid and
 * errorMessage onto a success or failure result. checkStatus always succeeds.
 */
package org.lorvenor.kmp.tools.ohos.sync.steps

import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.steps.OhosSyncStep.StepResult
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.validation.OhosProjectValidator
import java.nio.file.Path

/**
 * Pre-sync step that validates the HarmonyOS project structure.
 */
class PreSyncStep : OhosSyncStep {

    /**
     * One validator per step instance, reused on every execute call.
     */
    private val validator = OhosProjectValidator()

    override fun getStepName(): String = "Pre-Sync Validation"

    override fun checkStatus(project: Project, ohosProjectPath: Path): StepResult {
        return StepResult.success()
    }

    override fun execute(project: Project, ohosProjectPath: Path): StepResult {
        // The path service is refreshed on each execute call, before validation runs.
        DevEcoPathService.getInstance(project).refresh()

        val validationResult = validator.validate(ohosProjectPath)

        return if (validationResult.isValid) {
            StepResult.success(
                "HarmonyOS project structure is valid",
                "Project path: $ohosProjectPath"
            )
        } else {
            StepResult.failure(
                "Invalid HarmonyOS project structure",
                validationResult.errorMessage
            )
        }
    }
}
