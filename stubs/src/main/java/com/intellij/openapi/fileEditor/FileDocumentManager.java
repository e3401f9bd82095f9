// Stands in for the IntelliJ Platform's FileDocumentManager: one Document per file, saved back to disk.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();
    private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();
    private final Map<Document, VirtualFile> files = new ConcurrentHashMap<>();
    private final Map<Document, String> saved = new ConcurrentHashMap<>();

    public static FileDocumentManager getInstance() { return INSTANCE; }

    public Document getDocument(VirtualFile file) {
        if (file == null || file.isDirectory() || !file.exists()) return null;
        // Documents stay in a strong map until the process ends, and no fileContentLoaded event is
        // published on load, unlike the platform manager.
        return documents.computeIfAbsent(file, f -> {
            try {
                // Text is always decoded as UTF-8 with line separators left as they are, where the
                // platform uses the file's charset and converts separators to \n.
                Document d = new Document(new String(f.contentsToByteArray(), StandardCharsets.UTF_8));
                files.put(d, f);
                saved.put(d, d.getText());
                return d;
            } catch (IOException e) {
                return null;
            }
        });
    }

    public Document getCachedDocument(VirtualFile file) { return file == null ? null : documents.get(file); }

    public VirtualFile getFile(Document document) { return files.get(document); }

    public boolean isDocumentUnsaved(Document document) { return !document.getText().equals(saved.get(document)); }

    public boolean isFileModified(VirtualFile file) {
        Document d = documents.get(file);
        return d != null && isDocumentUnsaved(d);
    }

    public Document[] getUnsavedDocuments() {
        return files.keySet().stream().filter(this::isDocumentUnsaved).toArray(Document[]::new);
    }

    public void saveDocument(Document document) {
        VirtualFile file = files.get(document);
        if (file == null || !isDocumentUnsaved(document)) return;
        ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document);
        try {
            file.setBinaryContent(document.getText().getBytes(StandardCharsets.UTF_8));
            saved.put(document, document.getText());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        com.intellij.openapi.vfs.VirtualFileManager.getInstance().fireContentChanged(file);
    }

    public void saveDocumentAsIs(Document document) { saveDocument(document); }

    public void saveAllDocuments() {
        ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC).beforeAllDocumentsSaving();
        for (Document d : getUnsavedDocuments()) saveDocument(d);
    }

    /**
     * No fileContentReloaded event is published after the reload, unlike the platform manager.
     */
    public void reloadFromDisk(Document document) {
        VirtualFile file = files.get(document);
        if (file == null) return;
        try {
            String text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
            document.setText(text);
            saved.put(document, document.getText());
        } catch (IOException ignored) {
        }
    }
}
