/*
 * Runs the cross-language highlight trigger for project files as they are opened or brought to the
 * front in an editor. Both callbacks lead into runHighlightIfApplicable. Inside a read action it
 * drops disposed projects, invalid files, files outside the project and paths that fail
 * FileInfoUtil.isCheckFile. It then passes the normalized path to FileOpenEvent.execute.
 */
package org.lorvenor.kmp.tools.language.cross.listener;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.lorvenor.kmp.tools.language.lsp.listener.FileOpenEvent;
import org.lorvenor.kmp.tools.language.util.FileInfoUtil;
import org.lorvenor.kmp.tools.language.util.LspPathUtil;
import org.jetbrains.annotations.NotNull;

/**
 * 当文件在编辑器中打开（{@link #fileOpened}）或获得选中（{@link #selectionChanged}）时，
 * 若文件属于当前工程且通过 {@link FileInfoUtil#isCheckFile} 检查，触发 {@link FileOpenEvent#execute}。
 */
public final class CrossHighlightFileEditorListener implements FileEditorManagerListener {

    @NotNull
    private final Project project;

    public CrossHighlightFileEditorListener(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        runHighlightIfApplicable(file);
    }


    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        // The new file is null when no file becomes selected, and that case is ignored.
        VirtualFile file = event.getNewFile();
        if (file != null) {
            runHighlightIfApplicable(file);
        }
    }


    private void runHighlightIfApplicable(@NotNull VirtualFile file) {
        // Checked once before taking the read lock and again inside it, because the project can be
        // disposed in between.
        if (project.isDisposed()) {
            return;
        }
        ReadAction.run(() -> {
            if (project.isDisposed() || !file.isValid()) {
                return;
            }
            if (!belongsToProject(file)) {
                return;
            }
            // Normalizing once means the filter and FileOpenEvent receive the same path string.
            String path = LspPathUtil.normalize(file.getPath());
            if (!FileInfoUtil.isCheckFile(path)) {
                return;
            }
            FileOpenEvent.execute(project, path);
        });
    }

    /**
     * Content roots are checked first; a file outside them still counts when it lies strictly
     * below the base path, so /p/a.ets belongs to base /p but /p itself does not.
     */
    private boolean belongsToProject(@NotNull VirtualFile file) {
        ProjectFileIndex idx = ProjectFileIndex.getInstance(project);
        if (idx.isInContent(file)) {
            return true;
        }
        String base = project.getBasePath();
        return base != null && FileUtil.isAncestor(base, file.getPath(), true);
    }
}
