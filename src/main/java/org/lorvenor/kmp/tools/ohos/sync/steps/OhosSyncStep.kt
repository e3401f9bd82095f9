package org.lorvenor.kmp.tools.ohos.sync.steps

import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * 鸿蒙同步步骤接口
 */
interface OhosSyncStep {
    /**
     * 获取步骤名称
     */
    fun getStepName(): String
    
    /**
     * 检查步骤是否可以执行
     * @param project 项目
     * @param ohosProjectPath 鸿蒙项目路径
     * @return 检查结果
     */
    fun checkStatus(project: Project, ohosProjectPath: Path): StepResult
    
    /**
     * 执行步骤
     * @param project 项目
     * @param ohosProjectPath 鸿蒙项目路径
     * @return 执行结果
     */
    fun execute(project: Project, ohosProjectPath: Path): StepResult
    
    /**
     * 步骤执行结果
     */
    data class StepResult(
        val success: Boolean,
        val message: String = "",
        val details: String = ""
    ) {
        companion object {
            /**
             * Both fields default to empty, so success() alone gives a result with no message or
             * details.
             */
            fun success(message: String = "", details: String = ""): StepResult {
                return StepResult(true, message, details)
            }
            
            /**
             * Unlike success, failure has no default message, so every failure carries a summary
             * line.
             */
            fun failure(message: String, details: String = ""): StepResult {
                return StepResult(false, message, details)
            }
        }
    }
}
