/*
 * Draws gray italic labels after the end of editor lines during debugging. One kind shows elapsed
 * time for a source position in every open text editor of that file; the other shows "name :
 * value" for a variable, paired with a zero-length range highlighter. Each inlay and highlighter
 * is tagged with a user-data key instead of being kept in a list, and the clear methods find their
 * own elements by those keys. Per-editor clears scan the whole document or a single line end. The
 * project-level variants loop over the project's open text editors and return at once if the
 * project is disposed.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.ui.JBColor
import com.intellij.xdebugger.XSourcePosition
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle

/**
 * LLDB 内联调试渲染器
 * 用于在代码行尾显示变量值等调试信息
 */
object LLDBInlineDebugRenderer {
    private val LOG = Logger.getInstance(LLDBInlineDebugRenderer::class.java)
    /**
     * Tags variable-value inlays and their highlighters, so the clear methods can tell them apart
     * from other editor elements.
     */
    private val INLINE_DEBUG_KEY = Key.create<Boolean>("__INLINE_DEBUG")
    /**
     * Tags elapsed-time inlays: clearAllElapsedHints removes only these, while clearAllInlineHints
     * removes both kinds.
     */
    private val ELAPSED_INLAY_KEY = Key.create<Boolean>("lldb.inline.elapsed")

    /**
     * 在指定源位置所在的编辑器行尾显示已用时间。
     */
    fun showElapsedTimeForPosition(project: Project, position: XSourcePosition, elapsedMs: Long) {
        if (project.isDisposed) return
        val vf = position.file
        val line = position.line
        val docManager = FileDocumentManager.getInstance()
        val label = formatElapsedLabel(elapsedMs)
        for (editor in editorsInProject(project)) {
            // Only editors whose document maps to the same file as the position get the label; an
            // editor with no backing file is skipped, and each split editor of that file gets its
            // own label.
            if (docManager.getFile(editor.document) != vf) continue
            // The exception is caught inside the loop, so one failing editor does not stop labels
            // in the others.
            try {
                addElapsedInlayAtLine(editor, line, label)
            } catch (e: Exception) {
                LOG.warn("elapsed inlay: ${e.message}")
            }
        }
    }

    private fun formatElapsedLabel(elapsedMs: Long): String {
        // Negative durations are clamped to 0, so -5 and 0 both show "<1 ms", and 42 shows "42
        // ms". The leading spaces pad the label away from the code.
        val ms = elapsedMs.coerceAtLeast(0L)
        val shown = if (ms < 1) "<1" else ms.toString()
        return "   Elapsed time: $shown ms"
    }

    private fun addElapsedInlayAtLine(editor: Editor, line: Int, text: String) {
        val document = editor.document
        // An out-of-range line is ignored without logging, unlike showVariableValue.
        if (line < 0 || line >= document.lineCount) return
        val lineEndOffset = document.getLineEndOffset(line)

        // Placed at the line-end offset and bound to the preceding text. The result is nullable,
        // so the tag below is only set when an inlay was actually created.
        val inlineElement = editor.inlayModel.addInlineElement(
            lineEndOffset,
            true,
            object : EditorCustomElementRenderer {
                override fun calcWidthInPixels(inlay: Inlay<*>): Int {
                    // Width is measured from the editor's content component using the scheme's
                    // plain font.
                    val fontMetrics = editor.contentComponent.getFontMetrics(
                        editor.colorsScheme.getFont(EditorFontType.PLAIN)
                    )
                    return fontMetrics.stringWidth(text)
                }

                override fun paint(
                    inlay: Inlay<*>,
                    g: Graphics,
                    targetRegion: Rectangle,
                    textAttributes: TextAttributes
                ) {
                    g.color = JBColor.GRAY
                    g.font = editor.colorsScheme.getFont(EditorFontType.ITALIC)
                    // Adding editor.ascent to the region top puts the string on the line's text
                    // baseline.
                    g.drawString(text, targetRegion.x, targetRegion.y + editor.ascent)
                }
            }
        )
        inlineElement?.putUserData(ELAPSED_INLAY_KEY, true)
    }

    fun clearAllElapsedHintsForProject(project: Project) {
        if (project.isDisposed) return
        for (editor in editorsInProject(project)) {
            clearAllElapsedHints(editor)
        }
    }

    private fun clearAllElapsedHints(editor: Editor) {
        try {
            val inlayModel = editor.inlayModel
            // The range 0..textLength covers every inline element in the document; untagged inlays
            // are left alone.
            val list = inlayModel.getInlineElementsInRange(0, editor.document.textLength)
            for (inlay in list) {
                if (inlay.getUserData(ELAPSED_INLAY_KEY) == true) {
                    inlay.dispose()
                }
            }
        } catch (e: Exception) {
            LOG.warn("clear elapsed inlays: ${e.message}")
        }
    }

    /**
     * Nothing here removes earlier labels, so a second call for the same line stacks another inlay
     * at the same offset. Any exception is logged as an error and swallowed.
     */
    fun showVariableValue(editor: Editor, line: Int, variableName: String, variableValue: String) {
        LOG.info("=== show inline variable ===")
        LOG.info("line=${line}, $variableName = $variableValue")
        
        try {
            val document = editor.document
            if (line < 0 || line >= document.lineCount) {
                LOG.warn("line out of range: line=$line, lineCount=${document.lineCount}")
                return
            }

            val lineEndOffset = document.getLineEndOffset(line)
            LOG.info("lineEndOffset=$lineEndOffset")

            // text attributes
            val attributes = TextAttributes().apply {
                foregroundColor = JBColor.GRAY
                fontType = Font.ITALIC
            }

            // highlighter
            val rangeHighlighter = editor.markupModel.addRangeHighlighter(
                lineEndOffset,
                lineEndOffset,
                6001,
                attributes,
                HighlighterTargetArea.EXACT_RANGE
            )

            // inlay
            val inlayText = "   👀 $variableName : $variableValue"
            val inlineElement = editor.inlayModel.addInlineElement(
                lineEndOffset,
                true,
                object : EditorCustomElementRenderer {
                    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
                        val fontMetrics = editor.contentComponent.getFontMetrics(
                            editor.colorsScheme.getFont(EditorFontType.PLAIN)
                        )
                        return fontMetrics.stringWidth(inlayText)
                    }

                    override fun paint(
                        inlay: Inlay<*>,
                        g: Graphics,
                        targetRegion: Rectangle,
                        textAttributes: TextAttributes
                    ) {
                        g.color = JBColor.GRAY
                        g.font = editor.colorsScheme.getFont(EditorFontType.ITALIC)
                        g.drawString(inlayText, targetRegion.x, targetRegion.y + editor.ascent)
                    }
                }
            )
            // The inlay and the highlighter share the same key, so both clear methods remove them
            // as a pair.
            inlineElement?.putUserData(INLINE_DEBUG_KEY, true)
            
            LOG.info("inlay added: $inlayText")
            
            rangeHighlighter.putUserData(INLINE_DEBUG_KEY, true)

        } catch (e: Exception) {
            LOG.error("failed to add inlay: ${e.message}", e)
        }
    }

    fun clearInlineHintsForLine(editor: Editor, line: Int) {
        LOG.info("=== clear inlays line $line ===")
        try {
            val document = editor.document
            if (line < 0 || line >= document.lineCount) {
                LOG.warn("line out of range: line=$line, lineCount=${document.lineCount}")
                return
            }

            val lineEndOffset = document.getLineEndOffset(line)
            val inlayModel = editor.inlayModel
            
            // The range from lineEndOffset to lineEndOffset + 1 picks up the inlays sitting at the
            // end of this line. Only variable-tagged ones are disposed; elapsed labels stay.
            val inlineElements = inlayModel.getInlineElementsInRange(lineEndOffset, lineEndOffset + 1)
            
            var cleared = 0
            for (inlay in inlineElements) {
                if (inlay.getUserData(INLINE_DEBUG_KEY) == true) {
                    inlay.dispose()
                    cleared++
                }
            }
            
            val markupModel = editor.markupModel
            for (highlighter in markupModel.allHighlighters) {
                // A highlighter must carry the key and also start exactly at this line end, so
                // tagged highlighters on other lines survive.
                if (highlighter.getUserData(INLINE_DEBUG_KEY) == true && highlighter.startOffset == lineEndOffset) {
                    markupModel.removeHighlighter(highlighter)
                }
            }
            
            LOG.info("cleared $cleared inlays on line $line")

        } catch (e: Exception) {
            LOG.error("clear failed: ${e.message}", e)
        }
    }

    /**
     * All tagged highlighters are removed, then every inlay carrying either key, so elapsed labels
     * go as well.
     */
    fun clearAllInlineHints(editor: Editor) {
        LOG.info("=== clear all inlays ===")
        try {
            val markupModel = editor.markupModel
            val highlighters = markupModel.allHighlighters
            
            var cleared = 0
            for (highlighter in highlighters) {
                if (highlighter.getUserData(INLINE_DEBUG_KEY) == true) {
                    markupModel.removeHighlighter(highlighter)
                    cleared++
                }
            }
            
            val inlayModel = editor.inlayModel
            val inlineElements = inlayModel.getInlineElementsInRange(0, editor.document.textLength)
            
            var inlaysCleared = 0
            for (inlay in inlineElements) {
                if (inlay.getUserData(INLINE_DEBUG_KEY) == true || inlay.getUserData(ELAPSED_INLAY_KEY) == true) {
                    inlay.dispose()
                    inlaysCleared++
                }
            }
            
            LOG.info("removed $cleared highlighters, $inlaysCleared inlays")

        } catch (e: Exception) {
            LOG.error("clear failed: ${e.message}", e)
        }
    }
    
    fun clearAllInlineHintsForProject(project: Project) {
        if (project.isDisposed) return
        for (editor in editorsInProject(project)) {
            clearAllInlineHints(editor)
        }
    }

    /**
     * Only TextEditor instances yield an Editor; other file editors are dropped by mapNotNull, so
     * an empty list makes the callers do nothing.
     */
    private fun editorsInProject(project: Project): List<Editor> {
        return FileEditorManager.getInstance(project).allEditors
            .mapNotNull { (it as? TextEditor)?.editor }
    }
}
