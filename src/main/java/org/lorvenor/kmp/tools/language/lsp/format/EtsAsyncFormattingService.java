/*
 * Runs Reformat Code for ETS files through the language server's textDocument/formatting request,
 * using the platform's async formatting API. canFormat accepts only valid ETS files that
 * ArkTsLspFileUtil.shouldSyncToLsp approves; createFormattingTask then returns either a task that
 * only reports that no server is available, or one that fetches edits on the worker thread. Those
 * edits are applied on the EDT to a copy of the request's document text, and the merged text goes
 * back through onTextReady so the platform updates the document. Failures other than cancellation
 * are reported through onError.
 */
package org.lorvenor.kmp.tools.language.lsp.format;

import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.service.AsyncDocumentFormattingService;
import com.intellij.formatting.service.AsyncFormattingRequest;
import com.intellij.formatting.service.FormattingService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.lorvenor.kmp.tools.language.lsp.config.EtsLspProjectService;
import org.lorvenor.kmp.tools.language.lsp.filetype.EtsLanguage;
import org.lorvenor.kmp.tools.language.util.ArkTsLspFileUtil;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reformat Code (async API) backed by LSP {@code textDocument/formatting}.
 * Apply edits via {@link AsyncFormattingRequest#onTextReady} (merged text).
 */
public final class EtsAsyncFormattingService extends AsyncDocumentFormattingService {

    private static final Logger LOG = Logger.getInstance(EtsAsyncFormattingService.class);

    @Override
    public boolean canFormat(@NotNull PsiFile file) {
        // Only ETS files qualify, and the virtual file must exist and be valid because the server
        // request identifies the file by its URI.
        if (!EtsLanguage.INSTANCE.equals(file.getLanguage())) {
            return false;
        }
        VirtualFile vf = file.getVirtualFile();
        if (vf == null || !vf.isValid()) {
            return false;
        }
        Project project = file.getProject();
        return ArkTsLspFileUtil.shouldSyncToLsp(project, vf);
    }

    @Override
    public @NotNull Set<FormattingService.Feature> getFeatures() {
        // No optional features are claimed; the task always formats the whole file regardless of
        // any requested range.
        return Collections.emptySet();
    }

    @Override
    protected @Nullable FormattingTask createFormattingTask(@NotNull AsyncFormattingRequest request) {
        FormattingContext ctx = request.getContext();
        // A context lacking a PSI element, containing file or virtual file yields no task at all.
        if (ctx.getPsiElement() == null) {
            return null;
        }
        PsiFile psiFile = ctx.getPsiElement().getContainingFile();
        if (psiFile == null) {
            return null;
        }
        VirtualFile vf = psiFile.getVirtualFile();
        if (vf == null) {
            return null;
        }
        Project project = psiFile.getProject();
        LanguageServer server = EtsLspProjectService.getInstance(project).getLanguageServer();
        // A null server is treated as not started: rather than returning null, the request gets a
        // task whose only job is reporting that.
        if (server == null) {
            return serverNotReadyFormattingTask(request);
        }
        return lspFormattingTask(request, project, server, vf);
    }

    @NotNull
    private static FormattingTask serverNotReadyFormattingTask(@NotNull AsyncFormattingRequest request) {
        return new FormattingTask() {
            @Override
            public void run() {
                // The message is shown on the EDT and run() waits for it; there is nothing to
                // stop, so cancel() returns false.
                ApplicationManager.getApplication().invokeAndWait(() -> request.onError("Format code", "ArkTS language server not ready."), ModalityState.NON_MODAL);
            }

            @Override
            public boolean cancel() {
                return false;
            }
        };
    }

    @NotNull
    private static FormattingTask lspFormattingTask(
        @NotNull AsyncFormattingRequest request,
        @NotNull Project project,
        @NotNull LanguageServer server,
        @NotNull VirtualFile vf
    ) {
        // Holds the thread executing run() so cancel() can interrupt it; stays null until run
        // starts.
        AtomicReference<Thread> worker = new AtomicReference<>();
        return new FormattingTask() {
            @Override
            public void run() {
                worker.set(Thread.currentThread());
                try {
                    runLspFormatSuccessPath(request, project, server, vf);
                }
                catch (ProcessCanceledException e) {
                    // Cancellation propagates instead of being reported, so a cancelled reformat
                    // shows no error.
                    throw e;
                }
                catch (Exception e) {
                    // Any other failure, including the 60-second timeout or an interrupted wait
                    // caused by cancel(), is reported as an error.
                    notifyFormatErrorOnEdt(request, e);
                }
            }

            @Override
            public boolean cancel() {
                Thread t = worker.get();
                if (t != null) {
                    // Interrupting breaks the blocking wait inside fetchFormattingEdits; true is
                    // returned even if run has not yet started.
                    t.interrupt();
                }
                return true;
            }

            @Override
            public boolean isRunUnderProgress() {
                return true;
            }
        };
    }

    private static void runLspFormatSuccessPath(
        @NotNull AsyncFormattingRequest request,
        @NotNull Project project,
        @NotNull LanguageServer server,
        @NotNull VirtualFile vf
    ) throws Exception {
        List<TextEdit> edits = EtsLspFormattingHelper.fetchFormattingEdits(server, vf);
        // The server round trip stays off the EDT; only applying edits and completing the request
        // move onto it, and invokeAndWait keeps run() from returning before onTextReady has been
        // called.
        ApplicationManager.getApplication().invokeAndWait(() -> applyFormattingEditsOnEdt(request, project, edits), ModalityState.NON_MODAL);
    }

    private static void notifyFormatErrorOnEdt(@NotNull AsyncFormattingRequest request, @NotNull Exception e) {
        // Some exceptions carry no message, so toString() supplies at least the exception class
        // name.
        String msg = e.getMessage() != null ? e.getMessage() : e.toString();
        ApplicationManager.getApplication().invokeAndWait(() -> request.onError("Format code", msg), ModalityState.NON_MODAL);
    }

    private static void applyFormattingEditsOnEdt(
        @NotNull AsyncFormattingRequest request,
        @NotNull Project project,
        @Nullable List<TextEdit> edits
    ) {
        // With no edits, the request is completed with null instead of a text.
        if (edits == null || edits.isEmpty()) {
            request.onTextReady(null);
            return;
        }
        // The one-element array carries the merged text out of the lambda; edits go onto a fresh
        // document built from getDocumentText(), never onto the live one.
        final String[] merged = new String[1];
        WriteCommandAction.runWriteCommandAction(project, () -> {
            merged[0] = EtsLspFormattingHelper.applyEditsToTextInWriteCommand(request.getDocumentText(), edits);
        });
        request.onTextReady(merged[0]);
    }

    @Override
    protected @NotNull String getNotificationGroupId() {
        return "ArkTS.LspFormat";
    }

    @Override
    protected @NotNull String getName() {
        return "ArkTS LSP";
    }

    @Override
    protected @NotNull Duration getTimeout() {
        // Platform-side limit, matching the 60-second wait inside fetchFormattingEdits.
        return Duration.ofSeconds(60);
    }
}
