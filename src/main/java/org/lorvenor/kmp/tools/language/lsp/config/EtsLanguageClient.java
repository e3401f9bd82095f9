/*
 * Receives the messages an ArkTS language server sends to the IDE and turns the relevant ones into
 * project state. Published diagnostics move to the event thread. There they are filtered for
 * relative-import false positives when the URI maps to a file, cached in the per-project
 * diagnostic service, painted into the editor, and followed by a daemon restart for ETS files.
 * Workspace-folder and configuration requests are answered from the project base path and from the
 * settings map built by EtsLanguageServer. Other requests complete at once with a fixed value, and
 * the remaining notifications are ignored or only logged in debug mode.
 */
package org.lorvenor.kmp.tools.language.lsp.config;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.lorvenor.kmp.tools.language.lsp.diagnostics.EtsLspDiagnosticService;
import org.lorvenor.kmp.tools.language.lsp.diagnostics.EtsLspEditorHighlighter;
import org.lorvenor.kmp.tools.language.lsp.diagnostics.EtsLspRelativeImportFalsePositiveFilter;
import org.lorvenor.kmp.tools.language.lsp.filetype.parser.EtsPsiFile;
import org.lorvenor.kmp.tools.language.util.ArkTsLspDebug;
import org.lorvenor.kmp.tools.language.util.LspUriUtil;
import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.ConfigurationParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.LogTraceParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.ProgressParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ShowDocumentParams;
import org.eclipse.lsp4j.ShowDocumentResult;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.UnregistrationParams;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.services.LanguageClient;
import org.jetbrains.annotations.NotNull;

/**
 * ArkTS LSP Language Client
 * 
 * 实现 LSP4J 的 LanguageClient 接口
 * 用于处理从服务器发送到客户端的消息（配置请求、工作区文件夹、诊断发布等）
 */
public class EtsLanguageClient implements LanguageClient {
    
    private static final Logger LOG = Logger.getInstance(EtsLanguageClient.class);
    /**
     * The project whose services receive the results; callbacks check isDisposed before using it,
     * because server messages can still arrive after the project is closed.
     */
    private final Project project;
    
    public EtsLanguageClient(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public CompletableFuture<ApplyWorkspaceEditResponse> applyEdit(ApplyWorkspaceEditParams params) {
        // Every edit request is answered with applied=true; nothing in params is read or carried
        // out here.
        return CompletableFuture.completedFuture(new ApplyWorkspaceEditResponse(true));
    }

    @Override
    public CompletableFuture<Void> registerCapability(RegistrationParams params) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unregisterCapability(UnregistrationParams params) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void telemetryEvent(Object object) {
    }

    @Override
    public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
        // A null message or a disposed project ends the call before any work is queued.
        if (diagnostics == null || project.isDisposed()) {
            return;
        }
        String uri = diagnostics.getUri();
        List<Diagnostic> diagList = diagnostics.getDiagnostics();
        // Without a URI there is no cache key, so the message is dropped; a null diagnostics list
        // is kept and treated as empty later.
        if (uri == null) {
            return;
        }
        // The work is moved to the IDE event thread with NON_MODAL, so it waits while a modal
        // dialog is open; disposal is checked again because the project may close before the
        // lambda runs.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (project.isDisposed()) {
                return;
            }
            List<Diagnostic> effective = diagList != null ? diagList : Collections.emptyList();
            EtsLspDiagnosticService diagSvc = EtsLspDiagnosticService.getInstance(project);
            VirtualFile vf = LspUriUtil.findVirtualFileByUri(uri);
            // An empty list clears the cached entry for this URI even when no VirtualFile
            // resolves; the daemon restart then reruns analysis without the old entries.
            if (effective.isEmpty()) {
                diagSvc.update(uri, Collections.emptyList());
                if (vf != null) {
                    restartEtsDaemonForFile(project, vf);
                }
                return;
            }
            // 过滤相对导入误报后存入缓存，再刷新编辑器高亮。
            List<Diagnostic> toStore = vf != null
                    ? EtsLspRelativeImportFalsePositiveFilter.filter(project, vf, effective)
                    : effective;
            // The filter needs a VirtualFile, so an unresolved URI stores the raw list; the cache
            // is keyed by the URI string either way.
            diagSvc.update(uri, toStore);
            if (vf == null) {
                return;
            }
            // Order matters: highlights are applied from the filtered list, a follow-up paint from
            // the cache is scheduled, and only then is the daemon restarted; all three happen only
            // for a resolved file.
            EtsLspEditorHighlighter.applyDeferred(project, vf, toStore);
            EtsLspEditorHighlighter.scheduleFollowUpPaintFromCacheAfterPublish(project, vf);
            restartEtsDaemonForFile(project, vf);
        }, ModalityState.NON_MODAL);
    }

    /** 仅对 ETS 文件重跑 Daemon 分析。 */
    private static void restartEtsDaemonForFile(@NotNull Project project, @NotNull VirtualFile vf) {
        // The same checks are repeated inside the read action, where the document and PSI are
        // looked up.
        if (project.isDisposed() || !vf.isValid()) {
            return;
        }
        ReadAction.run(() -> {
            if (project.isDisposed() || !vf.isValid()) {
                return;
            }
            Document doc = FileDocumentManager.getInstance().getDocument(vf);
            // A file with no loaded document has no PSI to restart.
            if (doc == null) {
                return;
            }
            PsiFile psi = PsiDocumentManager.getInstance(project).getPsiFile(doc);
            // Non-ETS PSI (or none) leaves the daemon untouched.
            if (!(psi instanceof EtsPsiFile)) {
                return;
            }
            DaemonCodeAnalyzer.getInstance(project).restart(psi);
        });
    }

    @Override
    public void showMessage(MessageParams messageParams) {
        // 仅 debug 时输出 showMessage 内容
        if (ArkTsLspDebug.isEnabled() && messageParams != null) {
            String msg = messageParams.getMessage();
            if (msg != null) {
                LOG.info("[ArkTS LSP] " + msg);
            }
        }
    }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<ShowDocumentResult> showDocument(ShowDocumentParams params) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void logMessage(MessageParams message) {
        // LSP logMessage：仅 debug 时输出
        if (ArkTsLspDebug.isEnabled() && message != null) {
            String msg = message.getMessage();
            if (msg != null) {
                LOG.info("[ArkTS LSP] " + msg);
            }
        }
    }

    @Override
    public CompletableFuture<List<WorkspaceFolder>> workspaceFolders() {
        // A disposed project or a missing base path gives an empty folder list rather than a
        // failed future.
        if (project.isDisposed()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        String basePath = project.getBasePath();
        if (basePath == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        try {
            // The base path is made absolute and normalized before conversion; for example, an
            // existing directory /home/u/app becomes a file URI ending in /app/.
            Path path = Path.of(basePath).toAbsolutePath().normalize();
            String rootUri = path.toUri().toString();
            WorkspaceFolder folder = new WorkspaceFolder();
            folder.setUri(rootUri);
            folder.setName(project.getName());
            return CompletableFuture.completedFuture(Collections.singletonList(folder));
        } catch (Exception e) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
    }

    @Override
    public CompletableFuture<List<Object>> configuration(ConfigurationParams configurationParams) {
        if (project.isDisposed()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        // 为每个 item 返回相同的 settings（ArkTS 用 ohos/typescript）
        Object settings = EtsLanguageServer.createWorkspaceConfigurationSettings(project);
        // Null items count as zero.
        int n = configurationParams.getItems() != null ? configurationParams.getItems().size() : 0;
        // With zero items, one settings object is still returned instead of an empty list.
        if (n <= 0) {
            return CompletableFuture.completedFuture(Collections.singletonList(settings));
        }
        // For three items, the list holds the same map instance three times, not copies.
        List<Object> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(settings);
        }
        return CompletableFuture.completedFuture(list);
    }

    @Override
    public CompletableFuture<Void> createProgress(WorkDoneProgressCreateParams params) {
        // Progress creation is acknowledged, and progress and trace notifications below are
        // ignored.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void notifyProgress(ProgressParams params) {
    }

    @Override
    public void logTrace(LogTraceParams params) {
    }

    /**
     * Refresh requests complete immediately; no repaint or re-request is triggered here.
     */
    @Override
    public CompletableFuture<Void> refreshSemanticTokens() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> refreshCodeLenses() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> refreshInlayHints() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> refreshInlineValues() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> refreshDiagnostics() {
        return CompletableFuture.completedFuture(null);
    }
}
