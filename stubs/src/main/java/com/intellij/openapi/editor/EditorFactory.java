// Stands in for the IntelliJ Platform's EditorFactory: the open editors and new documents.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();
    private final List<Editor> editors = new CopyOnWriteArrayList<>();

    public static EditorFactory getInstance() { return INSTANCE; }

    void added(Editor editor) { editors.add(editor); }

    /**
     * This only drops the editor from the list. The editor is not disposed, unlike the platform's
     * release.
     */
    public void releaseEditor(Editor editor) { editors.remove(editor); }

    public Editor[] getAllEditors() { return editors.toArray(new Editor[0]); }

    public Editor[] getEditors(Document document, Project project) {
        return editors.stream().filter(e -> e.getDocument() == document && (project == null || e.getProject() == project)).toArray(Editor[]::new);
    }

    public Editor[] getEditors(Document document) { return getEditors(document, null); }

    public Document createDocument(CharSequence text) { return new Document(text); }
}
