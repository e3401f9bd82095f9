/*
 * Mirrors the editor documents that are open in tabs to the ets-lsp language server as didOpen,
 * didChange and didClose notifications. After start() subscribes to editor events, file-open and
 * tab-selection events lead to sendDidOpenIfNeeded once the handshake is ready, and file-close
 * events lead to sendDidClose. Each successfully opened document gets a DocumentListener that
 * schedules a debounced full-text didChange, numbered by a per-document version counter. openDocs
 * and pendingChanges are keyed by pathKey and shared between the EDT, pooled threads and the
 * scheduler. openLock serializes the check-then-insert of didOpen against removal on close.
 */
package org.lorvenor.kmp.tools.language.lsp.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.lorvenor.kmp.tools.language.lsp.diagnostics.EtsLspDiagnosticService;
import org.lorvenor.kmp.tools.language.lsp.diagnostics.EtsLspEditorHighlighter;
import org.lorvenor.kmp.tools.language.util.ArkTsLspFileUtil;
import org.lorvenor.kmp.tools.language.util.LspUriUtil;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;

/**
 * 将<strong>开启的编辑器文档</strong>同步到 ets-lsp：{@code didOpen} / {@code didChange} / {@code didClose}。
 * <p>
 * 对每个<strong>仍打开</strong>的有效文档，<strong>每次编辑</strong>（debounce 后）都会发
 * {@code didChange}，发送的是<strong>当前缓冲内容</strong>（内存中的未保存改动也会同步给 Server），
 * 而不仅是磁盘上已保存的内容。
 */
final class EtsLspDocumentSynchronizer implements Disposable {

  private static final Logger LOG = Logger.getInstance(EtsLspDocumentSynchronizer.class);

  /**
   * 合并连续按键为一次 {@code didChange}；{@link #flushPendingChangesForFile} 可跳过等待立即发送。
   */
  private static final int CHANGE_DEBOUNCE_MS = 250;

  private final Project project;
  private final EtsLspProjectService lspService;

  /**
   * Presence of a key means didOpen succeeded and a listener is attached; the entry keeps that
   * listener for later removal and the version counter shared by every later didChange.
   */
  private final Map<String, OpenDocState> openDocs = new ConcurrentHashMap<>();
  /**
   * Holds the latest scheduled debounced didChange per path key, so a newer edit or a flush can
   * cancel it.
   */
  private final Map<String, ScheduledFuture<?>> pendingChanges = new ConcurrentHashMap<>();
  /**
   * Guards the "not yet in openDocs → send didOpen → put" sequence, so fileOpened, tab selection
   * and the batch sync cannot both send didOpen for the same path.
   */
  private final Object openLock = new Object();

  /**
   * Volatile because it is read on the EDT, on pooled threads and on scheduler threads; once
   * dispose sets it to false, queued callbacks return early.
   */
  private volatile boolean active;

  EtsLspDocumentSynchronizer(@NotNull Project project, @NotNull EtsLspProjectService lspService) {
    this.project = project;
    this.lspService = lspService;
  }

  /**
   * 以规范化的本地文件路径作为文档键；规范化失败时退回原始路径。
   */
  @NotNull
  private static String pathKey(@NotNull VirtualFile f) {
    // Normalization makes paths such as "/p/a/../b.ets" and "/p/b.ets" share one key "/p/b.ets";
    // Path.of can throw on a malformed path string, hence the fallback.
    try {
      return Path.of(f.getPath()).normalize().toString();
    } catch (Exception e) {
      return f.getPath();
    }
  }

  /**
   * Must be called before any events are handled; the connection is bound to this Disposable, so
   * it is disconnected when this object is disposed.
   */
  void start() {
    active = true;
    project.getMessageBus().connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
      @Override
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        onLspFileOpened(file);
      }

      @Override
      public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        onLspFileClosed(file);
      }

      @Override
      public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        onLspEditorSelectionChanged(event);
      }
    });
  }

  private void onLspFileOpened(@NotNull VirtualFile file) {
    if (!active) {
      return;
    }
    // The file check runs under a read action; sending is deferred until the server handshake
    // completes, and sendDidOpenIfNeeded checks again that the file is still open.
    ReadAction.run(() -> {
      if (!ArkTsLspFileUtil.shouldSyncToLsp(project, file)) {
        return;
      }
      lspService.runWhenHandshakeReady(() -> sendDidOpenIfNeeded(file));
    });
  }

  private void onLspFileClosed(@NotNull VirtualFile file) {
    if (!active) {
      return;
    }
    ReadAction.run(() -> {
      if (!ArkTsLspFileUtil.shouldSyncToLsp(project, file)) {
        return;
      }
      sendDidClose(file);
    });
  }

  /**
   * {@link FileEditorManagerEvent#getNewFile()} 为空时，稍后在 EDT 上取当前选中的第一个文件处理。
   */
  private void onLspEditorSelectionChanged(@NotNull FileEditorManagerEvent event) {
    if (!active) {
      return;
    }
    VirtualFile file = event.getNewFile();
    if (file == null) {
      ApplicationManager.getApplication().invokeLater(() -> {
        if (!active || project.isDisposed()) {
          return;
        }
        // When several files are selected, only the first one is handled.
        VirtualFile[] sel = FileEditorManager.getInstance(project).getSelectedFiles();
        if (sel.length > 0) {
          onTabOrEditorSelection(sel[0]);
        }
      }, ModalityState.NON_MODAL);
      return;
    }
    onTabOrEditorSelection(file);
  }

  /**
   * 选中标签时：已打开的文档只补画诊断，尚未打开的补发一次 {@code didOpen}。
   */
  private void onTabOrEditorSelection(@NotNull VirtualFile file) {
    ReadAction.run(() -> handleTabSelectionUnderReadAction(file));
  }

  private void handleTabSelectionUnderReadAction(@NotNull VirtualFile file) {
    if (!ArkTsLspFileUtil.shouldSyncToLsp(project, file)) {
      return;
    }
    String pk = pathKey(file);
    // An already-opened document only gets its cached diagnostics repainted; a second didOpen is
    // not sent.
    if (openDocs.containsKey(pk)) {
      scheduleRepaintAfterTabSwitchOnEdt(file);
      return;
    }
    // This path also retries files whose earlier didOpen failed or was skipped, because those
    // never entered openDocs.
    lspService.runWhenHandshakeReady(() -> sendDidOpenIfNeeded(file));
  }

  /**
   * 取消未执行的 debounce 定时器，并在读锁内立即以当前文档内容发 {@code didChange}。
   */
  void flushPendingChangesForFile(@NotNull VirtualFile file) {
    String pk = pathKey(file);
    // The pending timer is cancelled before the active check, so it is dropped even after dispose.
    ScheduledFuture<?> f = pendingChanges.remove(pk);
    if (f != null) {
      f.cancel(false);
    }
    if (!active || project.isDisposed()) {
      return;
    }
    OpenDocState state;
    synchronized (openLock) {
      state = openDocs.get(pk);
    }
    if (state == null) {
      return;
    }
    final LanguageServer s = lspService.getLanguageServer();
    if (s == null) {
      return;
    }
    ReadAction.run(() -> {
      if (project.isDisposed() || !file.isValid()) {
        return;
      }
      Document current = FileDocumentManager.getInstance().getDocument(file);
      if (current == null) {
        return;
      }
      // Shares the counter with scheduleDidChange; for example, didOpen sends 1, the deferred
      // flush sends 2, and the next debounced edit sends 3.
      int v = state.version.incrementAndGet();
      final String uri = LspUriUtil.toUri(file);
      VersionedTextDocumentIdentifier id = new VersionedTextDocumentIdentifier(uri, v);
      // A change event with no range carries the whole text, so the server replaces its copy
      // entirely.
      TextDocumentContentChangeEvent change = new TextDocumentContentChangeEvent(current.getText());
      DidChangeTextDocumentParams params = new DidChangeTextDocumentParams(id, Collections.singletonList(change));
      try {
        s.getTextDocumentService().didChange(params);
      } catch (Exception e) {
        LOG.debug("ets-lsp didChange (flush before completion) failed", e);
      }
    });
  }

  /**
   * 为所有已开标签中需要同步的文档补发 {@code didOpen}（已打开的跳过）。
   */
  void syncOpenEditors() {
    if (!active || project.isDisposed()) {
      return;
    }
    // Open tabs are collected on the EDT, and the notifications are then sent from a pooled thread
    // so the EDT is not blocked.
    ApplicationManager.getApplication().invokeLater(this::syncOpenEditorsOnEdt, ModalityState.NON_MODAL);
  }

  private void syncOpenEditorsOnEdt() {
    if (!active || project.isDisposed()) {
      return;
    }
    List<VirtualFile> batch = collectOpenFilesForLspSync();
    ApplicationManager.getApplication().executeOnPooledThread(() -> sendDidOpenForBatch(batch));
  }

  @NotNull
  private List<VirtualFile> collectOpenFilesForLspSync() {
    return ReadAction.compute(() -> {
      if (project.isDisposed()) {
        return Collections.emptyList();
      }
      VirtualFile[] open = FileEditorManager.getInstance(project).getOpenFiles();
      return Arrays.stream(open).filter(f -> ArkTsLspFileUtil.shouldSyncToLsp(project, f)).collect(Collectors.toList());
    });
  }

  private void sendDidOpenForBatch(@NotNull List<VirtualFile> batch) {
    for (VirtualFile file : batch) {
      sendDidOpenIfNeeded(file);
    }
  }

  private void sendDidOpenIfNeeded(@NotNull VirtualFile file) {
    if (project.isDisposed() || !file.isValid()) {
      return;
    }
    // With no server yet, nothing is recorded, and a later selection or sync can open the file.
    LanguageServer server = lspService.getLanguageServer();
    if (server == null) {
      return;
    }
    ReadAction.run(() -> sendDidOpenInsideReadAction(file, server));
  }

  private void sendDidOpenInsideReadAction(@NotNull VirtualFile file, @NotNull LanguageServer server) {
    if (project.isDisposed() || !file.isValid()) {
      return;
    }
    String pk = pathKey(file);
    synchronized (openLock) {
      sendDidOpenWithOpenLockHeld(file, server, pk);
    }
  }

  private void sendDidOpenWithOpenLockHeld(@NotNull VirtualFile file, @NotNull LanguageServer server, @NotNull String pk) {
    // Re-checked under openLock because the caller's earlier containsKey test may be stale by the
    // time this runs.
    if (openDocs.containsKey(pk)) {
      scheduleRepaintAfterTabSwitchOnEdt(file);
      return;
    }
    // The tab may have closed while waiting for the handshake; in that case no didOpen is sent, so
    // no didClose is needed.
    if (!FileEditorManager.getInstance(project).isFileOpen(file)) {
      return;
    }
    Document document = FileDocumentManager.getInstance().getDocument(file);
    if (document == null) {
      return;
    }
    // Versions start at 1 for didOpen, and each didChange increments from there.
    AtomicInteger version = new AtomicInteger(1);
    // On failure, neither a listener nor an openDocs entry is created, so the document stays
    // eligible for a retry.
    if (!trySendDidOpen(file, server, document, version)) {
      return;
    }
    scheduleRepaintAfterTabSwitchOnEdt(file);
    registerOpenDocumentListenerAndDeferredFlush(pk, file, document, version);
  }

  /**
   * 在 EDT 上按当前诊断缓存重绘该文件的高亮。
   */
  private void scheduleRepaintAfterTabSwitchOnEdt(@NotNull VirtualFile file) {
    ApplicationManager.getApplication().invokeLater(() -> repaintAfterTabSwitchIfLive(file), ModalityState.NON_MODAL);
  }

  private void repaintAfterTabSwitchIfLive(@NotNull VirtualFile file) {
    if (!project.isDisposed() && file.isValid()) {
      EtsLspEditorHighlighter.scheduleRepaintAfterTabSwitch(project, file);
    }
  }

  private boolean trySendDidOpen(
      @NotNull VirtualFile file,
      @NotNull LanguageServer server,
      @NotNull Document document,
      @NotNull AtomicInteger version
  ) {
    // Clears any diagnostics cached for this URI before the server reports fresh ones for the
    // newly opened text.
    EtsLspDiagnosticService.getInstance(project).update(LspUriUtil.toUri(file), Collections.emptyList());
    final String uri = LspUriUtil.toUri(file);
    final String text = document.getText();
    TextDocumentItem item = new TextDocumentItem();
    item.setUri(uri);
    item.setLanguageId(ArkTsLspFileUtil.languageIdForFile(file));
    item.setVersion(version.get());
    item.setText(text);
    try {
      server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(item));
    } catch (Exception e) {
      LOG.warn("ets-lsp didOpen failed", e);
      return false;
    }
    return true;
  }

  private void registerOpenDocumentListenerAndDeferredFlush(
      @NotNull String pk,
      @NotNull VirtualFile file,
      @NotNull Document document,
      @NotNull AtomicInteger version
  ) {
    final DocumentListener listener = new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        scheduleDidChange(pk, file, document, version);
      }
    };
    // Runs while openLock is held, so the listener and the openDocs entry appear together before
    // any other open attempt checks the map.
    document.addDocumentListener(listener);
    openDocs.put(pk, new OpenDocState(listener, version));
    // 稍后再以当前内容补发一次 didChange
    AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
      // The flush after 120 ms increments the version and resends the full current text, even if
      // the document has not changed.
      if (!active || project.isDisposed() || !file.isValid()) {
        return;
      }
      flushPendingChangesForFile(file);
    }, 120, TimeUnit.MILLISECONDS);
  }

  private void scheduleDidChange(
      @NotNull String pk,
      @NotNull VirtualFile file,
      @NotNull Document document,
      @NotNull AtomicInteger version
  ) {
    // Each edit cancels the previous timer; keystrokes at 0, 100 and 200 ms therefore produce one
    // didChange at about 450 ms.
    ScheduledFuture<?> prev = pendingChanges.remove(pk);
    if (prev != null) {
      prev.cancel(false);
    }
    // The future is not known inside its own task until schedule returns, so it is passed through
    // this reference; remove(pk, own) then deletes the entry only if it still maps to this future
    // and not to a newer one.
    final AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
    ScheduledFuture<?> future = AppExecutorUtil.getAppScheduledExecutorService().schedule(
        () -> {
          ScheduledFuture<?> own = self.get();
          if (own != null) {
            pendingChanges.remove(pk, own);
          }
          if (!active || project.isDisposed()) {
            return;
          }
          final LanguageServer s = lspService.getLanguageServer();
          if (s == null) {
            return;
          }
          ReadAction.run(() -> {
            if (project.isDisposed() || !file.isValid()) {
              return;
            }
            // If the file now maps to a different Document instance than the one this listener was
            // attached to, nothing is sent for it.
            if (FileDocumentManager.getInstance().getDocument(file) != document) {
              return;
            }
            int v = version.incrementAndGet();
            final String uri = LspUriUtil.toUri(file);
            VersionedTextDocumentIdentifier id = new VersionedTextDocumentIdentifier(uri, v);
            TextDocumentContentChangeEvent change = new TextDocumentContentChangeEvent(document.getText());
            DidChangeTextDocumentParams params = new DidChangeTextDocumentParams(id, Collections.singletonList(change));
            try {
              s.getTextDocumentService().didChange(params);
            } catch (Exception e) {
              LOG.debug("ets-lsp didChange failed", e);
            }
          });
        },
        CHANGE_DEBOUNCE_MS,
        TimeUnit.MILLISECONDS
    );
    self.set(future);
    pendingChanges.put(pk, future);
  }

  private void sendDidClose(@NotNull VirtualFile file) {
    String pk = pathKey(file);
    // The pending change is cancelled first so a queued debounced didChange does not fire after
    // close; a task that is already running is not interrupted.
    ScheduledFuture<?> f = pendingChanges.remove(pk);
    if (f != null) {
      f.cancel(false);
    }
    OpenDocState state;
    synchronized (openLock) {
      // Removing the entry under openLock lets a later didOpen for the same path start fresh at
      // version 1.
      state = openDocs.remove(pk);
    }
    if (state == null) {
      return;
    }
    ReadAction.run(() -> {
      Document document = FileDocumentManager.getInstance().getDocument(file);
      if (document != null) {
        document.removeDocumentListener(state.listener);
      }
    });
    // Local state is already cleared at this point, so a missing server only means that no
    // didClose is sent.
    final LanguageServer server = lspService.getLanguageServer();
    if (server == null) {
      return;
    }
    final String uri = LspUriUtil.toUri(file);
    try {
      server.getTextDocumentService().didClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(uri)));
    } catch (Exception e) {
      LOG.debug("ets-lsp didClose failed", e);
    }
    // didClose 后清空该文件上的诊断高亮
    ApplicationManager.getApplication().invokeLater(() -> {
      if (project.isDisposed()) {
        return;
      }
      // Applies an empty diagnostics list, which removes the file's LSP highlights on the EDT.
      EtsLspEditorHighlighter.applyDeferred(project, file, Collections.emptyList());
    }, ModalityState.NON_MODAL);
  }

  @Override
  public void dispose() {
    // Cleared first so that timers or invokeLater callbacks already queued return without sending.
    active = false;
    for (ScheduledFuture<?> sf : pendingChanges.values()) {
      sf.cancel(false);
    }
    pendingChanges.clear();
    // Only listeners are detached here; no didClose is sent for documents that are still open.
    for (Map.Entry<String, OpenDocState> e : openDocs.entrySet()) {
      detachOpenDocListener(e.getKey(), e.getValue());
    }
    openDocs.clear();
  }

  private void detachOpenDocListener(@NotNull String path, @NotNull OpenDocState state) {
    ReadAction.run(() -> removeDocumentListenerIfPresent(path, state));
  }

  private static void removeDocumentListenerIfPresent(@NotNull String path, @NotNull OpenDocState state) {
    // The path key is resolved back to a file; if it can no longer be found, its listener is left
    // attached.
    VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(path);
    if (vf == null) {
      return;
    }
    Document document = FileDocumentManager.getInstance().getDocument(vf);
    if (document == null) {
      return;
    }
    document.removeDocumentListener(state.listener);
  }

  /**
   * Per-open-document record: the listener to detach on close or dispose, and the version counter
   * shared with the scheduled didChange tasks.
   */
  private static final class OpenDocState {
    final @NotNull DocumentListener listener;
    final @NotNull AtomicInteger version;

    OpenDocState(@NotNull DocumentListener listener, @NotNull AtomicInteger version) {
      this.listener = listener;
      this.version = version;
    }
  }
}
