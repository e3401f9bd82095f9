// Stands in for the IntelliJ Platform's Inlay: a rendered element at an offset of an editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolderBase;

public class Inlay<R extends EditorCustomElementRenderer> extends UserDataHolderBase implements Disposable {
    private final InlayModel model;
    private final int offset;
    private final R renderer;

    Inlay(InlayModel model, int offset, R renderer) {
        this.model = model;
        this.offset = offset;
        this.renderer = renderer;
    }

    public int getOffset() { return offset; }

    public R getRenderer() { return renderer; }

    @Override public void dispose() { model.remove(this); }
}
