/*
 * Runs a hvigor sync as a sync step by delegating to HvigorCommandUtils.runHvigorSync. checkStatus
 * requires only an hvigorw or hvigorw.bat wrapper in the project root. execute does not touch
 * those files itself and maps the helper's success flag, exit code and output onto a StepResult.
 */
package org.lorvenor.kmp.tools.ohos.sync.steps

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.HvigorCommandUtils
import java.nio.file.Path

/**
 * 执行 hvigor build init 构建初始化步骤
 */
class HvigorBuildInitStep : OhosSyncStep {
    
    companion object {
        private val LOG = Logger.getInstance(HvigorBuildInitStep::class.java)
    }
    
    override fun getStepName(): String {
        return "Hvigor Build Init"
    }
    
    override fun checkStatus(project: Project, ohosProjectPath: Path): OhosSyncStep.StepResult {
        val hvigorw = ohosProjectPath.resolve("hvigorw").toFile()
        val hvigorwBat = ohosProjectPath.resolve("hvigorw.bat").toFile()
        
        // Either wrapper is enough; the check fails only when both are missing.
        if (!hvigorw.exists() && !hvigorwBat.exists()) {
            return OhosSyncStep.StepResult.failure("hvigorw script not found", "HarmonyOS project must contain hvigorw or hvigorw.bat")
        }
        
        return OhosSyncStep.StepResult.success()
    }
    
    override fun execute(project: Project, ohosProjectPath: Path): OhosSyncStep.StepResult {
        LOG.info("Executing hvigor build init in: $ohosProjectPath")
        
        return try {
            // Any exception thrown by the helper is caught below and returned as a failure rather
            // than propagated.
            val buildResult = HvigorCommandUtils.runHvigorSync(project, ohosProjectPath)
            
            if (buildResult.success) {
                OhosSyncStep.StepResult.success("hvigor build init completed successfully", buildResult.output)
            } else {
                // The failure details carry both the standard output and the error output from the
                // helper.
                OhosSyncStep.StepResult.failure(
                    "hvigor build init failed with exit code ${buildResult.exitCode}",
                    "Output: ${buildResult.output}\nError: ${buildResult.errorOutput}"
                )
            }
        } catch (e: Exception) {
            LOG.error("Error executing hvigor build init", e)
            OhosSyncStep.StepResult.failure(
                "Failed to execute hvigor build init",
                "Error: ${e.message}"
            )
        }
    }
}
