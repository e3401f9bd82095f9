// Stands in for the IntelliJ Platform's FileEditorManager: one text editor per open file and the selected file.
// A registered FileEditorProvider that accepts a file gives its editor instead (its policy hides the text editor).
// Opening a file asks EditorNotifications for its banners, as the IDE does when it creates an editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotifications;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileEditorManager {
    private static final ExtensionPointName<FileEditorProvider> PROVIDERS = ExtensionPointName.create("com.intellij.fileEditorProvider");
    private final Project project;
    private final Map<VirtualFile, FileEditor> editors = new ConcurrentHashMap<>();
    private volatile VirtualFile selected;

    public FileEditorManager(Project project) { this.project = project; }

    public static FileEditorManager getInstance(Project project) { return project.getService(FileEditorManager.class); }

    /**
     * The focusEditor flag is ignored, and no focus is requested.
     */
    public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        FileEditor editor = editors.get(file);
        if (editor == null) {
            // Only the first accepting provider is used, and its editor replaces the text editor
            // whatever its policy; the platform can show several editors for one file, arranged by
            // their policies.
            FileEditorProvider provider = PROVIDERS.getExtensionList().stream().filter(p -> p.accept(project, file)).findFirst().orElse(null);
            Document document = provider != null ? null : FileDocumentManager.getInstance().getDocument(file);
            if (provider == null && document == null) return new FileEditor[0];
            editor = provider != null ? provider.createEditor(project, file) : new TextEditor() {
                final Editor e = new Editor(document, project);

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
        if (opened.length == 0 || !(opened[0] instanceof TextEditor)) return null;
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
        FileEditor closed = editors.remove(file);
        // The next selected file is whichever open file the map yields first.
        if (file.equals(selected)) selected = editors.keySet().stream().findFirst().orElse(null);
        if (closed == null) return;
        if (closed instanceof TextEditor) com.intellij.openapi.editor.EditorFactory.getInstance().releaseEditor(((TextEditor) closed).getEditor());
        else closed.dispose();
        project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
    }

    /**
     * Gives at most one editor, since each file keeps a single editor here.
     */
    public FileEditor[] getEditors(VirtualFile file) { FileEditor e = editors.get(file); return e == null ? new FileEditor[0] : new FileEditor[]{e}; }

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
        FileEditor editor = file == null ? null : editors.get(file);
        return editor instanceof TextEditor ? ((TextEditor) editor).getEditor() : null;
    }
}
