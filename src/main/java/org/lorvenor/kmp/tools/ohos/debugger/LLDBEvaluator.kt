/*
 * Evaluates an expression on the calling thread through the JNI bridge against the frame at
 * frameIndex, then reports either a value or an error to the XDebugger callback inside
 * LldbXDebuggerReadSafety.runRead.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import org.lorvenor.kmp.tools.ohos.debugger.jni.EvaluationResult

/**
 * LLDB 表达式求值器
 *
 * 用于在断点处计算和求值表达式。
 */
class LLDBEvaluator(
    private val process: LLDBDebugProcess,
    private val threadId: Int,
    private val frameIndex: Int
) : XDebuggerEvaluator() {

    companion object {
        private val LOG = Logger.getInstance(LLDBEvaluator::class.java)
    }

    /**
     * 计算表达式
     *
     * @param expression 表达式字符串
     * @param callback 求值回调
     * @param expressionPosition 表达式位置
     */
    override fun evaluate(
        expression: String,
        callback: XEvaluationCallback,
        expressionPosition: XSourcePosition?
    ) {
        LOG.info("evaluate: \"$expression\", frameIndex=$frameIndex")

        // Blank input such as "  " is rejected before any JNI call is made.
        if (expression.isBlank()) {
            LldbXDebuggerReadSafety.runRead {
                callback.errorOccurred("expression cannot be empty")
            }
            return
        }

        // The trimmed text is used both for evaluation and as the name of the resulting Variable.
        val cleanExpression = expression.trim()

        // 经由 JNI 求值表达式。
        try {
            val result: EvaluationResult = process.serviceWrapper.evaluateExpressionJni(cleanExpression, frameIndex)
            LldbXDebuggerReadSafety.runRead {
                if (result.success) {
                    // A successful result with a null type or value is shown as an empty string
                    // rather than failing.
                    val varType = result.type ?: ""
                    val varValue = result.value ?: ""
                    LOG.info("eval OK: ($varType) = $varValue")
                    val variable = Variable(cleanExpression, varValue, varType)
                    callback.evaluated(LLDBValue(process, variable))
                } else {
                    // A failed result without a message falls back to a generic text so the
                    // callback always receives a string.
                    val errorMsg = result.errorMessage ?: "evaluation failed"
                    LOG.warn("eval failed: $errorMsg")
                    callback.errorOccurred(errorMsg)
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown by the JNI call are logged at error level, and their message is
            // passed on to the callback.
            LOG.error("eval error: ${e.message}", e)
            LldbXDebuggerReadSafety.runRead {
                callback.errorOccurred("evaluation failed: ${e.message}")
            }
        }
    }

}
