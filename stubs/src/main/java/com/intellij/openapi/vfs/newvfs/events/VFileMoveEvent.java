// Stands in for the IntelliJ Platform's VFileMoveEvent.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileMoveEvent extends VFileEvent {
    private final VirtualFile file;

    public VFileMoveEvent(Object requestor, VirtualFile file, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        this.file = file;
    }

    @Override public VirtualFile getFile() { return file; }

    @Override public String getPath() { return file.getPath(); }
}
