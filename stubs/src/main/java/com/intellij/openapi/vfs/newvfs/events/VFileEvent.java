// Stands in for the IntelliJ Platform's VFileEvent.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VFileEvent {
    private final Object requestor;
    private final boolean fromRefresh;

    protected VFileEvent(Object requestor, boolean isFromRefresh) { this.requestor = requestor; this.fromRefresh = isFromRefresh; }

    public abstract VirtualFile getFile();

    public abstract String getPath();

    public Object getRequestor() { return requestor; }

    public boolean isFromRefresh() { return fromRefresh; }

    /**
     * True for any non-refresh event; the platform checks the requestor.
     */
    public boolean isFromSave() { return !fromRefresh; }
}
