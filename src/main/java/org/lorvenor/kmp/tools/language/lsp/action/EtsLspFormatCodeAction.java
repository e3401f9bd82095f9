/*
 * Formats a whole ArkTS/ETS file through the language server from an editor action. update shows
 * and enables the action only when the PSI file's language is EtsLanguage or the virtual file has
 * a plugin-managed ArkTS file type. actionPerformed finds the file from whichever data key is
 * present and checks that the file is synced to a language server. It then saves the document and
 * runs EtsLspFormattingHelper inside a write command. Failures are logged and shown to the user in
 * a warning dialog.
 */
package org.lorvenor.kmp.tools.language.lsp.action;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.lorvenor.kmp.tools.language.lsp.filetype.EtsLanguage;
import org.lorvenor.kmp.tools.language.lsp.format.EtsLspFormattingHelper;
import org.lorvenor.kmp.tools.language.util.ArkTsLspFileUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Full-file format via LSP. */
public final class EtsLspFormatCodeAction extends AnAction implements DumbAware {
    /**
     * Used only to log format failures raised by the helper.
     */
    private static final Logger LOG = Logger.getInstance(EtsLspFormatCodeAction.class);

    public EtsLspFormatCodeAction() {
        super("Format Code", "Format code", null);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // With BGT, update runs off the UI thread, so it must only read event data and set the
        // presentation.
        return ActionUpdateThread.BGT;
    }

    /**
     * Enabled and visible are set together, so outside ETS contexts the menu entry is hidden
     * rather than greyed out.
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        VirtualFile vf = e.getData(CommonDataKeys.VIRTUAL_FILE);
        PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
        boolean ok = isEtsContext(file, vf);
        e.getPresentation().setEnabledAndVisible(ok);
    }

    /**
     * The PSI language check comes first; the file-type check covers events that carry only a
     * virtual file or a PSI file of another language.
     */
    private static boolean isEtsContext(@Nullable PsiFile file, @Nullable VirtualFile vf) {
        if (file != null && EtsLanguage.INSTANCE.equals(file.getLanguage())) {
            return true;
        }
        return vf != null && ArkTsLspFileUtil.isPluginManagedArkTsFileType(vf);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        VirtualFile vf = e.getData(CommonDataKeys.VIRTUAL_FILE);
        PsiFile psiFile = e.getData(CommonDataKeys.PSI_FILE);
        // Each of the two keys fills in the other when it is missing, so an event carrying only
        // one of them still works.
        if (psiFile == null && vf != null) {
            psiFile = PsiManager.getInstance(project).findFile(vf);
        }
        if (vf == null && psiFile != null) {
            vf = psiFile.getVirtualFile();
        }
        // Deleted or otherwise invalid files are ignored without any message.
        if (vf == null || !vf.isValid()) {
            return;
        }
        final VirtualFile vfFinal = vf;
        // When no language server handles the file, the user gets a warning instead of the action
        // doing nothing.
        if (!ArkTsLspFileUtil.shouldSyncToLsp(project, vfFinal)) {
            Messages.showWarningDialog(project, "Not find language servive", "Format code");
            return;
        }
        final Document doc = FileDocumentManager.getInstance().getDocument(vfFinal);
        if (doc == null) {
            return;
        }
        // Pending editor changes are written to disk before formatting starts.
        FileDocumentManager.getInstance().saveDocument(doc);
        // The write command grants write access for the in-place document edit and groups it as
        // one undoable command.
        WriteCommandAction.runWriteCommandAction(
            project,
            () -> {
                try {
                    EtsLspFormattingHelper.formatDocumentInPlace(project, doc, vfFinal);
                } catch (Exception ex) {
                    LOG.warn("ArkTS LSP format failed", ex);
                    // The dialog is queued with invokeLater rather than shown while the write
                    // command is still running; a null exception message falls back to toString.
                    ApplicationManager.getApplication()
                            .invokeLater(
                                    () ->
                                            Messages.showWarningDialog(
                                                    project,
                                                    "Format failed: "
                                                            + (ex.getMessage() != null
                                                                    ? ex.getMessage()
                                                                    : ex.toString()),
                                                    "Format Code"));
                }
            });
    }
}
