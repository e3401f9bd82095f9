// Stands in for the IntelliJ Platform's FileEditorManager: the project's open text editors (one per file)
// and the selected one; opening and selecting publish FILE_EDITOR_MANAGER events.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileEditorManager {
    private final Project project;
    private final Map<VirtualFile, Editor> open = new LinkedHashMap<>();
    private VirtualFile selected;

    public FileEditorManager(Project project) { this.project = project; }

    public static FileEditorManager getInstance(Project project) { return project.getService(FileEditorManager.class); }

    public synchronized VirtualFile[] getOpenFiles() { return open.keySet().toArray(new VirtualFile[0]); }

    public synchronized VirtualFile[] getSelectedFiles() { return selected == null ? new VirtualFile[0] : new VirtualFile[]{selected}; }

    public synchronized FileEditor[] getEditors(VirtualFile file) { Editor e = open.get(file); return e == null ? new FileEditor[0] : new FileEditor[]{new TextEditor(e)}; }

    public synchronized Editor getSelectedTextEditor() { return selected == null ? null : open.get(selected); }

    public boolean isFileOpen(VirtualFile file) { return open.containsKey(file); }

    /** Opens (or selects) the file's editor and moves the caret to the descriptor's place. */
    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        VirtualFile file = descriptor.getFile();
        Editor editor;
        boolean opened;
        VirtualFile old;
        synchronized (this) {
            opened = !open.containsKey(file);
            if (opened) {
                Document d = FileDocumentManager.getInstance().getDocument(file);
                if (d == null) return null;
                open.put(file, new Editor(d, project));
            }
            editor = open.get(file);
            old = selected;
            selected = file;
        }
        Document d = editor.getDocument();
        int offset = descriptor.getOffset() >= 0 ? descriptor.getOffset()
            : descriptor.getLine() >= 0 && descriptor.getLine() < d.getLineCount() ? Math.min(d.getLineStartOffset(descriptor.getLine()) + Math.max(descriptor.getColumn(), 0), d.getLineEndOffset(descriptor.getLine())) : 0;
        editor.getCaretModel().moveToOffset(Math.min(offset, d.getTextLength()));
        FileEditorManagerListener publisher = project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
        if (opened) publisher.fileOpened(this, file);
        if (old == null || !old.equals(file)) publisher.selectionChanged(new FileEditorManagerEvent(this, old, file));
        return editor;
    }

    public void closeFile(VirtualFile file) {
        Editor e;
        synchronized (this) {
            e = open.remove(file);
            if (file.equals(selected)) selected = open.isEmpty() ? null : open.keySet().iterator().next();
        }
        if (e == null) return;
        com.intellij.openapi.editor.EditorFactory.getInstance().releaseEditor(e);
        project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
    }
}
