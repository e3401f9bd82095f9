// Stands in for the IntelliJ Platform's FileDocumentManagerListener.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import java.util.EventListener;

public interface FileDocumentManagerListener extends EventListener {
    Topic<FileDocumentManagerListener> TOPIC = new Topic<>("Document load, save and reload events", FileDocumentManagerListener.class);

    default void beforeDocumentSaving(Document document) { }

    default void beforeAllDocumentsSaving() { }

    default void fileContentLoaded(VirtualFile file, Document document) { }

    default void fileContentReloaded(VirtualFile file, Document document) { }

    default void afterDocumentUnbound(VirtualFile file, Document document) { }
}
