// Stands in for the IntelliJ Platform's VirtualFileManager: its VFS_CHANGES topic carries file events
// that the stand-in IDE sees (saves and the launcher's file commands).
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.messages.Topic;
import java.util.List;

public class VirtualFileManager {
    public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("NewVirtualFileSystem changes", BulkFileListener.class);
    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    public static VirtualFileManager getInstance() { return INSTANCE; }

    public VirtualFile findFileByUrl(String url) {
        return LocalFileSystem.getInstance().findFileByPath(url.startsWith("file://") ? url.substring(7) : url);
    }

    public VirtualFile refreshAndFindFileByUrl(String url) { return findFileByUrl(url); }

    public static String constructUrl(String protocol, String path) { return protocol + "://" + path; }

    public VirtualFileSystem getFileSystem(String protocol) { return LocalFileSystem.getInstance(); }

    public void syncRefresh() { }

    /**
     * Runs postAction at once on the caller's thread, where the platform runs it after an
     * asynchronous refresh.
     */
    public void asyncRefresh(Runnable postAction) { if (postAction != null) postAction.run(); }

    public void fireContentChanged(VirtualFile file) { fire(List.of(new VFileContentChangeEvent(this, file, 0, file.getTimeStamp(), false))); }

    /** Hands events to the application's and every open project's VFS_CHANGES subscribers. */
    public void fire(List<? extends VFileEvent> events) {
        ApplicationManager.getApplication().getMessageBus().syncPublisher(VFS_CHANGES).before(events);
        for (Project p : ProjectManager.getInstance().getOpenProjects()) p.getMessageBus().syncPublisher(VFS_CHANGES).before(events);
        ApplicationManager.getApplication().getMessageBus().syncPublisher(VFS_CHANGES).after(events);
        for (Project p : ProjectManager.getInstance().getOpenProjects()) p.getMessageBus().syncPublisher(VFS_CHANGES).after(events);
    }
}
