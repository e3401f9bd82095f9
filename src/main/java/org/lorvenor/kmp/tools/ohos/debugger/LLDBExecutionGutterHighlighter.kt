/*
 * Acts as a debug-session listener that marks the current frame's line in open editors: pause and
 * frame changes redraw, resume and stop remove. Every callback goes through onEdt, so the
 * highlighter list and editor markup are only touched on the dispatch thread. highlightCurrentLine
 * calls clear before adding, so highlights from earlier stops never pile up.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.ui.JBColor
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener

/**
 * 标出当前执行行：会话暂停时在显示当前帧源文件的编辑器中高亮该行，继续运行或结束时移除。
 */
class LLDBExecutionGutterHighlighter(private val session: XDebugSession) : XDebugSessionListener {

    /** Highlighters added for the current stop, with the markup model of their editor. */
    private val highlighters = mutableListOf<Pair<MarkupModel, RangeHighlighter>>()

    override fun sessionPaused() = onEdt { highlightCurrentLine() }

    override fun stackFrameChanged() = onEdt { highlightCurrentLine() }

    override fun sessionResumed() = onEdt { clear() }

    override fun sessionStopped() = onEdt { clear() }

    private fun highlightCurrentLine() {
        clear()
        if (session.project.isDisposed) return
        val position = session.currentStackFrame?.sourcePosition ?: return
        // Each open text editor showing the file gets its own highlighter, so split views of one
        // file are all marked.
        for (fileEditor in FileEditorManager.getInstance(session.project).allEditors) {
            val editor = (fileEditor as? TextEditor)?.editor ?: continue
            if (fileEditor.file != position.file) continue
            val document = editor.document
            // Positions past the end of the document (a stale file) are skipped.
            if (position.line < 0 || position.line >= document.lineCount) continue
            val attributes = TextAttributes().apply { backgroundColor = EXECUTION_LINE_BACKGROUND }
            // Lines are 0-based here, matching the lineCount check above; LINES_IN_RANGE paints
            // the full width of the line, not just its text.
            highlighters += editor.markupModel to editor.markupModel.addRangeHighlighter(
                document.getLineStartOffset(position.line),
                document.getLineEndOffset(position.line),
                EXECUTION_LINE_LAYER,
                attributes,
                HighlighterTargetArea.LINES_IN_RANGE
            )
        }
    }

    private fun clear() {
        // runCatching keeps one failed removal from stopping the others or skipping the list
        // clear.
        for ((markup, h) in highlighters) runCatching { markup.removeHighlighter(h) }
        highlighters.clear()
    }

    private fun onEdt(action: () -> Unit) {
        val app = ApplicationManager.getApplication()
        // Runs inline when already on the dispatch thread so the highlight changes in the same
        // event; otherwise it is queued with invokeLater.
        if (app.isDispatchThread) action() else app.invokeLater(action)
    }

    companion object {
        // Above the syntax and selection layers, as the IDE draws its execution point.
        private const val EXECUTION_LINE_LAYER = 6000
        /**
         * JBColor uses the first value in light themes and the second in dark ones.
         */
        private val EXECUTION_LINE_BACKGROUND = JBColor(0x2154A5, 0x2D6099)
    }
}
