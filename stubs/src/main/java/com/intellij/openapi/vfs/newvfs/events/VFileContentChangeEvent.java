// Stands in for the IntelliJ Platform's VFileContentChangeEvent.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileContentChangeEvent extends VFileEvent {
    private final VirtualFile file;

    /**
     * Both stamps are dropped; the platform event stores them.
     */
    public VFileContentChangeEvent(Object requestor, VirtualFile file, long oldModificationStamp, long newModificationStamp, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        this.file = file;
    }

    @Override public VirtualFile getFile() { return file; }

    @Override public String getPath() { return file.getPath(); }
}
