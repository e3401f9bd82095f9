// Stands in for the IntelliJ Platform's Editor: a document with a caret, for one project.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

public class Editor extends UserDataHolderBase {
    private final Document document;
    private final Project project;
    private final CaretModel caretModel = new CaretModel();
    private final ScrollingModel scrollingModel = new ScrollingModel();
    private final com.intellij.openapi.editor.markup.MarkupModel markupModel = new com.intellij.openapi.editor.markup.MarkupModel();
    private final javax.swing.JComponent contentComponent = new javax.swing.JPanel();

    /**
     * The editor registers itself with EditorFactory when it is constructed. The platform creates
     * editors only through EditorFactory.createEditor.
     */
    public Editor(Document document, Project project) { this.document = document; this.project = project; EditorFactory.getInstance().added(this); }

    public com.intellij.openapi.editor.markup.MarkupModel getMarkupModel() { return markupModel; }

    public javax.swing.JComponent getContentComponent() { return contentComponent; }

    private final InlayModel inlayModel = new InlayModel();

    public InlayModel getInlayModel() { return inlayModel; }

    public com.intellij.openapi.editor.colors.EditorColorsScheme getColorsScheme() {
        return com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().getGlobalScheme();
    }

    public int getAscent() { return contentComponent.getFontMetrics(getColorsScheme().getFont(com.intellij.openapi.editor.colors.EditorFontType.PLAIN)).getAscent(); }

    public Document getDocument() { return document; }

    public Project getProject() { return project; }

    public CaretModel getCaretModel() { return caretModel; }

    public ScrollingModel getScrollingModel() { return scrollingModel; }

    public VirtualFile getVirtualFile() { return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document); }

    /**
     * This gives false even after EditorFactory.releaseEditor. A released platform editor reports
     * true.
     */
    public boolean isDisposed() { return false; }

    public boolean isViewer() { return false; }
}
