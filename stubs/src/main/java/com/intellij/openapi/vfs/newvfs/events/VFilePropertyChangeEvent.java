// Stands in for the IntelliJ Platform's VFilePropertyChangeEvent.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFilePropertyChangeEvent extends VFileEvent {
    private final VirtualFile file;

    /**
     * Lacks the platform event's property name and values.
     */
    public VFilePropertyChangeEvent(Object requestor, VirtualFile file, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        this.file = file;
    }

    @Override public VirtualFile getFile() { return file; }

    @Override public String getPath() { return file.getPath(); }
}
