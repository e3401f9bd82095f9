// Stands in for the IntelliJ Platform's InlayModel: an editor's inline elements by offset.
package com.intellij.openapi.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InlayModel {
    private final List<Inlay<?>> inlays = new CopyOnWriteArrayList<>();

    public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer) {
        Inlay<T> inlay = new Inlay<>(this, offset, renderer);
        inlays.add(inlay);
        return inlay;
    }

    /** The inline elements with offsets in [startOffset, endOffset]. */
    public List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset) {
        return inlays.stream().filter(i -> i.getOffset() >= startOffset && i.getOffset() <= endOffset).toList();
    }

    void remove(Inlay<?> inlay) { inlays.remove(inlay); }
}
