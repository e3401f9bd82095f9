/*
 * Watches virtual file system batches after they are applied and passes changed cross-language
 * sources of this project to ModifyListener. An event is kept only if it falls in the project and
 * its path either passes FileInfoUtil.isTs or isCpp and lies under the OHOS project, or passes
 * isKt and lies under the Kotlin scan roots or the OHOS project. Every kept event is logged with
 * its kind. Those that also pass FileInfoUtil.isCheckFile are queued with ModifyListener.addPath.
 * Creates, deletes, moves and property changes are handled the same way as content edits.
 */
package org.lorvenor.kmp.tools.language.cross.listener;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.util.List;

import org.lorvenor.kmp.tools.language.lsp.listener.ModifyListener;
import org.lorvenor.kmp.tools.language.util.FileInfoUtil;
import org.lorvenor.kmp.tools.language.util.ProjectUtil;
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath;
import org.jetbrains.annotations.NotNull;

public record FileListener(Project project) implements BulkFileListener {
    private static final Logger LOG = Logger.getInstance(FileListener.class);

    @Override
    public void after(@NotNull List<? extends VFileEvent> events) {
        if (project.isDisposed()) {
            return;
        }
        // The base path and file index are looked up once per batch and shared by all its events.
        String basePath = project.getBasePath();
        ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);

        for (VFileEvent event : events) {
            if (!belongsToProject(event, basePath, fileIndex)) {
                continue;
            }
            // Trimmed before any check, so the filters, the log line and ModifyListener all see
            // the same string.
            String path = resolvePath(event).trim();
            // The kind is only used in the log line.
            String kind = describeEventKind(event);
            if (!isRelevantCrossLanguagePath(path)) {
                continue;
            }
            LOG.info("[FileListener] project=" + project.getName()
                    + ", file=" + path + ", type=" + kind);
            // Relevant paths that fail this check are logged but not queued.
            if (FileInfoUtil.isCheckFile(path)) {
                ModifyListener.addPath(project, path);
            }
        }
    }

    private boolean isRelevantCrossLanguagePath(String path) {
        // The conditional binds looser than ||, so this reads (isTs || isCpp) ? underOhos : (isKt
        // && (scanRoot || underOhos)). A path accepted by isTs or isCpp is therefore never
        // admitted through the Kotlin scan roots, and a path of neither kind falls to the isKt
        // test.
        return FileInfoUtil.isTs(path)
                || FileInfoUtil.isCpp(path)
                        ? OhosProjectPath.INSTANCE.isAbsolutePathUnderOhosProject(project, path)
                        : FileInfoUtil.isKt(path) && (isUnderKotlinScanRoots(path)
                        || OhosProjectPath.INSTANCE.isAbsolutePathUnderOhosProject(project, path));
    }

    private boolean isUnderKotlinScanRoots(String path) {
        return ProjectUtil.isLikelyOhosKotlinPath(path);
    }

    /**
     * An event without a VirtualFile can only be judged by its raw path, and with no base path
     * such an event is dropped. An event with a file is accepted when the file is in project
     * content or strictly below the base path.
     */
    private boolean belongsToProject(@NotNull VFileEvent event, String basePath, @NotNull ProjectFileIndex fileIndex) {
        VirtualFile file = event.getFile();
        if (file == null) {
            if (basePath == null) {
                return false;
            }
            return FileUtil.isAncestor(basePath, event.getPath(), true);
        }
        if (fileIndex.isInContent(file)) {
            return true;
        }
        return basePath != null && FileUtil.isAncestor(basePath, file.getPath(), true);
    }

    /**
     * Uses the VirtualFile path and falls back to the event's own path when the event carries no
     * file.
     */
    private static String resolvePath(@NotNull VFileEvent event) {
        VirtualFile file = event.getFile();
        return file != null ? file.getPath() : event.getPath();
    }

    /**
     * The types are tested in this order; any other event subclass is reported by its simple class
     * name.
     */
    private static String describeEventKind(@NotNull VFileEvent event) {
        if (event instanceof VFileCreateEvent) {
            return "CREATE";
        }
        if (event instanceof VFileDeleteEvent) {
            return "DELETE";
        }
        if (event instanceof VFileContentChangeEvent) {
            return "CONTENT_CHANGE";
        }
        if (event instanceof VFileMoveEvent) {
            return "MOVE";
        }
        if (event instanceof VFileCopyEvent) {
            return "COPY";
        }
        if (event instanceof VFilePropertyChangeEvent) {
            return "PROPERTY_CHANGE";
        }
        return event.getClass().getSimpleName();
    }
}
