/*
 * Colours a cross-language definition span in each editor that VirtualFileUtil supplies for a file
 * path, and later removes those colours. Highlights are added on one fixed layer, and that layer
 * number is the only tag used to find them again, so adding and clearing must keep using the same
 * constant.
 */
package org.lorvenor.kmp.tools.language.cross.highlight;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;

import java.awt.Color;

import org.lorvenor.kmp.tools.language.lsp.registry.dto.Entry;
import org.lorvenor.kmp.tools.language.util.VirtualFileUtil;

public class HighlightUtil {

    /**
     * Clearing removes every highlighter on this layer, including any added by other code with the
     * same value.
     */
    private static final int CROSS_DEFINITION_LAYER = 5100;

    public static void highlightCrossDefinition(Project project, Entry item) {
        if (project == null) {
            return;
        }
        VirtualFileUtil.traverseFileEditor(project, item.refPath, editor -> {
            Document doc = editor.getDocument();
            int lineCount = doc.getLineCount();
            // Rows outside the document are skipped instead of letting getLineStartOffset throw.
            if (item.refRow < 0 || item.refRow >= lineCount) {
                return;
            }
            // Example: line start 120, refCol 4, refWidth 6 gives offsets 124 to 130; the end is
            // clipped to the document length, and an empty or reversed span is skipped.
            int startOffset = doc.getLineStartOffset(item.refRow) + item.refCol;
            int endOffset = Math.min(startOffset + item.refWidth, doc.getTextLength());
            if (startOffset >= endOffset) {
                return;
            }
            // Only the foreground colour is set, so background and font style stay as the editor
            // draws them.
            TextAttributes attributes = new TextAttributes();
            attributes.setForegroundColor(new Color(100, 158, 240)); // foreground color

            MarkupModel markup = editor.getMarkupModel();
            markup.addRangeHighlighter(
                    startOffset, endOffset, CROSS_DEFINITION_LAYER,
                    attributes, HighlighterTargetArea.EXACT_RANGE
            );
        });
    }

    /**
     * A null project or a null or empty path does nothing; otherwise each editor supplied for the
     * path has its highlights on this layer removed.
     */
    public static void clearCrossDefinitionHighlight(Project project, String filePath) {
        if (project == null || filePath == null || filePath.isEmpty()) {
            return;
        }
        VirtualFileUtil.traverseFileEditor(project, filePath, HighlightUtil::removeCrossHighlightersOnEditor);
    }

    private static void removeCrossHighlightersOnEditor(Editor editor) {
        // Checks each highlighter on the editor and removes only those on the cross-definition
        // layer.
        MarkupModel markup = editor.getMarkupModel();
        for (RangeHighlighter h : markup.getAllHighlighters()) {
            if (h.getLayer() == CROSS_DEFINITION_LAYER) {
                markup.removeHighlighter(h);
            }
        }
    }

}
