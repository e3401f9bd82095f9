/*
 * Just before a document is written to disk, this listener pushes the file's pending didChange to
 * the language server through EtsLspProjectService. It then schedules staggered repaints of cached
 * diagnostics. Only files that resolve to an open, undisposed project and pass
 * ArkTsLspFileUtil.shouldSyncToLsp are handled.
 */
package org.lorvenor.kmp.tools.language.lsp.diagnostics;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileDocumentManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.lorvenor.kmp.tools.language.lsp.config.EtsLspProjectService;
import org.lorvenor.kmp.tools.language.util.ArkTsLspFileUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 文档落盘之前，先通过 {@link org.lorvenor.kmp.tools.language.lsp.config.EtsLspProjectService#flushPendingDidChange(VirtualFile)}
 * 把未冲刷的 {@code didChange} 推给 ArkTS LSP，再按多梯延迟从缓存重铺诊断。
 */
public final class EtsLspFileDocumentSaveListener implements FileDocumentManagerListener {

    @Override
    public void beforeDocumentSaving(@NotNull Document document) {
        // A document with no backing file, or with an invalid one, is ignored.
        final VirtualFile vf = FileDocumentManager.getInstance().getFile(document);
        if (vf == null || !vf.isValid()) {
            return;
        }
        Project p = resolveProject(vf);
        if (p == null || p.isDisposed() || !ArkTsLspFileUtil.shouldSyncToLsp(p, vf)) {
            return;
        }
        // The flush runs before the repaints are scheduled. The repaints then come at seven fixed
        // delays from 0 to 3500 ms.
        EtsLspProjectService.getInstance(p).flushPendingDidChange(vf);
        EtsLspEditorHighlighter.scheduleStaggeredReapplyFromCache(p, vf);
    }

    /** 先按文件猜工程，否则在已开工程中找内容根或基路径包含该文件的工程。 */
    private static @Nullable Project resolveProject(@NotNull VirtualFile vf) {
        // The guessed project is used when it is alive. Otherwise the first open project whose
        // content contains the file wins, or one whose base path is a strict ancestor of the file
        // path; the base directory itself does not count.
        Project p = ProjectLocator.getInstance().guessProjectForFile(vf);
        if (p != null && !p.isDisposed()) {
            return p;
        }
        for (Project open : ProjectManager.getInstance().getOpenProjects()) {
            if (open.isDisposed()) {
                continue;
            }
            if (ProjectFileIndex.getInstance(open).isInContent(vf)) {
                return open;
            }
            String base = open.getBasePath();
            if (base != null && FileUtil.isAncestor(base, vf.getPath(), true)) {
                return open;
            }
        }
        return null;
    }
}
