// Stands in for the IntelliJ Platform's VFileDeleteEvent.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileDeleteEvent extends VFileEvent {
    private final VirtualFile file;

    public VFileDeleteEvent(Object requestor, VirtualFile file, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        this.file = file;
    }

    @Override public VirtualFile getFile() { return file; }

    @Override public String getPath() { return file.getPath(); }
}
