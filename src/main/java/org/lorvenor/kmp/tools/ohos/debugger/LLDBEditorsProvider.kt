package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

/**
 * LLDB 表达式编辑器提供者
 *
 * 用于提供表达式编辑器和文档。
 */
class LLDBEditorsProvider : XDebuggerEditorsProvider() {

    /**
     * 获取文件类型
     *
     * @return 文件类型
     */
    override fun getFileType(): FileType = PlainTextFileType.INSTANCE

    /**
     * 创建文档
     *
     * @param project 当前项目
     * @param expression 初始文本
     * @param sourcePosition 源码位置
     * @param context 求值模式
     * @return 文档
     */
    override fun createDocument(
        project: Project,
        expression: String,
        sourcePosition: XSourcePosition?,
        context: EvaluationMode
    ): Document {
        // Expressions are plain text, so the document holds only the initial text; project,
        // position and mode are ignored.
        val factory = EditorFactory.getInstance()
        return factory.createDocument(expression)
    }
}
