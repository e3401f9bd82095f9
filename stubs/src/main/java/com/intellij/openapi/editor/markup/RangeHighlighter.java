// Stands in for the IntelliJ Platform's RangeHighlighter: a range of an editor's markup with layer, attributes and tooltip.
package com.intellij.openapi.editor.markup;

public class RangeHighlighter extends com.intellij.openapi.util.UserDataHolderBase {
    private final MarkupModel model;
    /**
     * Offsets stay fixed when the document is edited. The platform's highlighter is a range marker
     * and moves with its text.
     */
    private final int startOffset;
    private final int endOffset;
    private final int layer;
    private final TextAttributes attributes;
    private Object errorStripeTooltip;

    RangeHighlighter(MarkupModel model, int startOffset, int endOffset, int layer, TextAttributes attributes) {
        this.model = model;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.layer = layer;
        this.attributes = attributes;
    }

    public int getStartOffset() { return startOffset; }

    public int getEndOffset() { return endOffset; }

    public int getLayer() { return layer; }

    public TextAttributes getTextAttributes() { return attributes; }

    public TextAttributes getTextAttributes(Object scheme) { return attributes; }

    public Object getErrorStripeTooltip() { return errorStripeTooltip; }

    public void setErrorStripeTooltip(Object tooltip) { errorStripeTooltip = tooltip; }

    public boolean isValid() { return model.getAllHighlighters().length > 0 && java.util.Arrays.asList(model.getAllHighlighters()).contains(this); }

    public void dispose() { model.removeHighlighter(this); }
}
