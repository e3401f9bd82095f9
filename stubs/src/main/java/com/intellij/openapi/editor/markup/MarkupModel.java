// Stands in for the IntelliJ Platform's MarkupModel: the highlighters of one editor.
package com.intellij.openapi.editor.markup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarkupModel {
    private final List<RangeHighlighter> highlighters = new CopyOnWriteArrayList<>();

    /**
     * The area argument is ignored, so LINES_IN_RANGE keeps the exact offsets rather than whole
     * lines.
     */
    public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes, HighlighterTargetArea area) {
        RangeHighlighter h = new RangeHighlighter(this, startOffset, endOffset, layer, attributes);
        highlighters.add(h);
        return h;
    }

    public RangeHighlighter[] getAllHighlighters() { return highlighters.toArray(new RangeHighlighter[0]); }

    public void removeHighlighter(RangeHighlighter highlighter) { highlighters.remove(highlighter); }

    public void removeAllHighlighters() { highlighters.clear(); }
}
