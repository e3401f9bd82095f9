// Stands in for the IntelliJ Platform's FileEditorManager: one text editor per open file and the selected file.
// Opening a file asks EditorNotifications for its banners, as the IDE does when it creates an editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotifications;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileEditorManager {
    private final Project project;
    private final Map<VirtualFile, TextEditor> editors = new ConcurrentHashMap<>();
    private volatile VirtualFile selected;

    public FileEditorManager(Project project) { this.project = project; }

    public static FileEditorManager getInstance(Project project) { return project.getService(FileEditorManager.class); }

    public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        TextEditor editor = editors.get(file);
        if (editor == null) {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document == null) return new FileEditor[0];
            Editor e = new Editor(document, project);
            editor = new TextEditor() {
                @Override public Editor getEditor() { return e; }

                @Override public VirtualFile getFile() { return file; }
            };
            editors.put(file, editor);
            VirtualFile old = selected;
            selected = file;
            EditorNotifications.getInstance(project).updateNotifications(file);
            project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
            project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(new FileEditorManagerEvent(this, old, file));
        } else if (!file.equals(selected)) {
            VirtualFile old = selected;
            selected = file;
            project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(new FileEditorManagerEvent(this, old, file));
        }
        return new FileEditor[]{editor};
    }

    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        FileEditor[] opened = openFile(descriptor.getFile(), focusEditor);
        if (opened.length == 0) return null;
        Editor editor = ((TextEditor) opened[0]).getEditor();
        if (descriptor.getLine() >= 0) {
            Document d = editor.getDocument();
            editor.getCaretModel().moveToOffset(Math.min(d.getLineStartOffset(descriptor.getLine()) + Math.max(descriptor.getColumn(), 0), d.getTextLength()));
        } else if (descriptor.getOffset() >= 0) {
            editor.getCaretModel().moveToOffset(descriptor.getOffset());
        }
        editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
        return editor;
    }

    public void closeFile(VirtualFile file) {
        TextEditor closed = editors.remove(file);
        if (file.equals(selected)) selected = editors.keySet().stream().findFirst().orElse(null);
        if (closed == null) return;
        com.intellij.openapi.editor.EditorFactory.getInstance().releaseEditor(closed.getEditor());
        project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
    }

    public FileEditor[] getEditors(VirtualFile file) { TextEditor e = editors.get(file); return e == null ? new FileEditor[0] : new FileEditor[]{e}; }

    public VirtualFile[] getOpenFiles() { return editors.keySet().toArray(new VirtualFile[0]); }

    public VirtualFile[] getSelectedFiles() { return selected == null ? new VirtualFile[0] : new VirtualFile[]{selected}; }

    public boolean isFileOpen(VirtualFile file) { return editors.containsKey(file); }

    public FileEditor getSelectedEditor(VirtualFile file) { return editors.get(file); }

    public FileEditor getSelectedEditor() {
        VirtualFile file = selected;
        return file == null ? null : editors.get(file);
    }

    public FileEditor[] getAllEditors() { return editors.values().toArray(new FileEditor[0]); }

    public Editor getSelectedTextEditor() {
        VirtualFile file = selected;
        TextEditor editor = file == null ? null : editors.get(file);
        return editor == null ? null : editor.getEditor();
    }
}
