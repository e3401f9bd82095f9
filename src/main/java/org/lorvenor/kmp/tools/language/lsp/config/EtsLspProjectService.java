/*
 * Runs one node-based ArkTS language server per project and drives its whole life. A pooled-thread
 * start spawns the process, drains its stderr, connects LSP4J JSON-RPC over wrapped stdin/stdout,
 * runs initialize and initialized, pushes workspace configuration, and then starts the document
 * synchronizer. Callers can queue work with runWhenHandshakeReady, and that work is released once
 * the handshake flag flips. Stopping clears the queue, disposes the synchronizer, sends shutdown
 * and exit, tears down the listener, executor, streams and process, and resets the flags so a
 * later start can proceed. Threads share state through volatile fields and atomic flags, and the
 * queue is guarded by the instance monitor.
 */
package org.lorvenor.kmp.tools.language.lsp.config;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAwareRunnable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.lorvenor.kmp.tools.language.lsp.stream.LspInputStream;
import org.lorvenor.kmp.tools.language.lsp.stream.LspOutputStream;
import org.lorvenor.kmp.tools.language.util.ArkTsLspDebug;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.ClientInfo;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ArkTS / ArkUI language server lifecycle via <strong>Eclipse LSP4J</strong>: spawns the node
 * process built by {@link EtsLanguageServer}, wires JSON-RPC
 * ({@link org.eclipse.lsp4j.jsonrpc.Launcher}), {@code initialize}, and {@code initialized}.
 */
@Service(Service.Level.PROJECT)
public final class EtsLspProjectService implements Disposable {

  private static final Logger LOG = Logger.getInstance(EtsLspProjectService.class);

  private final Project project;

  /**
   * Work queued before the handshake finishes; it is guarded by this instance's monitor and
   * discarded without running when the server stops.
   */
  private final List<Runnable> pendingAfterHandshake = new ArrayList<>();
  /**
   * Set true only in flushHandshakePending and reset in shutdownProcessAndExecutor; it decides
   * whether runWhenHandshakeReady runs work now or queues it.
   */
  private final AtomicBoolean handshakeComplete = new AtomicBoolean(false);
  /**
   * Admits one start at a time through compareAndSet; a failed start and stopRunningServer both
   * clear it, which is what lets a retry or restart pass.
   */
  private final AtomicBoolean startRequested = new AtomicBoolean(false);

  /**
   * Null before the handshake and after a stop; readers copy it to a local before the null check
   * because another thread may clear the field between reads.
   */
  private volatile EtsLspDocumentSynchronizer synchronizer;

  /**
   * Process, executor and listener are set during start and consumed by
   * shutdownProcessAndExecutor, which nulls each one so a second teardown does nothing.
   */
  private volatile Process process;
  private volatile ExecutorService rpcExecutor;
  private volatile Future<?> listeningFuture;
  /**
   * Negotiated {@link LanguageServer} proxy after {@code initialize} + {@code initialized}.
   */
  private volatile LanguageServer languageServer;
  /**
   * Wrapped server process streams handed to the launcher; closed on shutdown.
   */
  @Nullable private volatile InputStream languageServerStdout;
  @Nullable private volatile OutputStream languageServerStdin;

  public EtsLspProjectService(@NotNull Project project) {
    this.project = project;
  }

  @NotNull
  public static EtsLspProjectService getInstance(@NotNull Project project) {
    return project.getService(EtsLspProjectService.class);
  }

  /**
   * Does nothing before the synchronizer exists or after a stop, so callers need not check the
   * server state first.
   */
  public void flushPendingDidChange(@NotNull VirtualFile file) {
    EtsLspDocumentSynchronizer s = synchronizer;
    if (s != null && !project.isDisposed()) {
      s.flushPendingChangesForFile(file);
    }
  }

  /**
   * Runs off the caller thread because stopping can wait up to 5 seconds for the server. Stopping
   * resets startRequested, so the following startInBackground passes its compareAndSet and starts
   * again.
   */
  public void restartLanguageServer() {
    if (project.isDefault() || project.isDisposed()) {
      return;
    }
    ApplicationManager.getApplication()
        .executeOnPooledThread(
            () -> {
              synchronized (this) {
                stopRunningServer();
              }
              startInBackground();
            });
  }

  public void startInBackground() {
    if (project.isDefault() || project.isDisposed()) {
      return;
    }
    // A second call while a start is pending or running returns here; the flag is cleared only by
    // a failed start or by stopRunningServer.
    if (!startRequested.compareAndSet(false, true)) {
      return;
    }
    ApplicationManager.getApplication()
        .executeOnPooledThread(this::startBlocking);
  }

  /**
   * Order matters: streams need the process, and the synchronizer and queued work start only after
   * the server has answered initialize.
   */
  private void startBlocking() {
    if (project.isDisposed()) {
      return;
    }
    try {
      Process p = createAndAttachManagedProcess();
      LanguageServer server = startJsonRpcAndHandshake(p);
      activateSynchronizerAndDeferredSync(server);
      logLspDebug("ArkTS language server ready (LSP4J) for project '" + project.getName() + "'");
    } catch (Exception e) {
      LOG.error(
          "Failed to start ArkTS language server (LSP4J). Check that 'node' is on PATH, Settings → ArkTS Language Server SDK paths"
              + " exist, and see stderr in the log when -Darkts.lsp.debug=true.",
          e);
      notifyLanguageServerStartFailed(e);
      startRequested.set(false);
      shutdownProcessAndExecutor();
    }
  }

  @NotNull
  private Process createAndAttachManagedProcess() throws ExecutionException {
    GeneralCommandLine cmd = EtsLanguageServer.createCommandLine(project);
    logLspDebug(
        "ArkTS LSP: starting node process, workDir="
            + cmd.getWorkDirectory()
            + ", exe="
            + cmd.getExePath());
    Process p = cmd.createProcess();
    // Stored before the handshake so that cleanup after a failed handshake can still kill the
    // process.
    process = p;
    // Reads stderr on its own thread so the child does not block on a full pipe buffer while
    // JSON-RPC uses stdout.
    startStderrDrain(p);
    return p;
  }

  /**
   * Builds the LSP4J launcher, runs the initialize handshake with a tracked {@link LanguageServer} proxy.
   */
  @NotNull
  private LanguageServer startJsonRpcAndHandshake(@NotNull Process p) throws Exception {
    // LSP4J dispatches incoming messages on this single daemon thread; being a daemon, it does not
    // keep the JVM alive.
    rpcExecutor =
        Executors.newSingleThreadExecutor(
                r -> {
                  Thread t = new Thread(r, "EtsLsp-jsonrpc");
                  t.setDaemon(true);
                  t.setUncaughtExceptionHandler(EtsLspProjectService::logThreadException);
                  return t;
                });

    EtsLanguageClient client = new EtsLanguageClient(project);

    // The wrapped streams are kept in fields so shutdownProcessAndExecutor can close them.
    languageServerStdout =
        LspInputStream.getInputStream(p.getInputStream());
    languageServerStdin =
        LspOutputStream.getOutputStream(project, p.getOutputStream());

    // LspProtocolGson::configure registers the Position adapter on the Gson builder LSP4J uses for
    // every message in both directions.
    Launcher<LanguageServer> launcher =
        Launcher.createIoLauncher(
            client,
            LanguageServer.class,
            languageServerStdout,
            languageServerStdin,
            rpcExecutor,
            Function.identity(),
            LspProtocolGson::configure);

    // Listening has to start before initialize is sent, because the initialize response arrives
    // through this read loop.
    listeningFuture = launcher.startListening();
    LanguageServer server = launcher.getRemoteProxy();

    InitializeParams params = buildInitializeParams();
    // Blocks for up to 120 seconds; a timeout or error throws, and startBlocking's catch handles
    // it.
    server.initialize(params).get(120, TimeUnit.SECONDS);
    server.initialized(new InitializedParams());

    // Push the workspace configuration once the handshake is done.
    server
        .getWorkspaceService()
        .didChangeConfiguration(
            new DidChangeConfigurationParams(
                EtsLanguageServer.createWorkspaceConfigurationSettings(project)));

    // Published only after the handshake and configuration push, so getLanguageServer returns null
    // for the whole of startup.
    languageServer = server;
    return server;
  }

  /**
   * Syncs open editors three times: right after the handshake, again as a post-startup activity
   * for a project still opening, and once more 2 seconds later.
   */
  private void activateSynchronizerAndDeferredSync(LanguageServer server) {
    synchronizer = new EtsLspDocumentSynchronizer(project, this);
    synchronizer.start();

    // Sets handshakeComplete and releases any runnables queued while the server was starting.
    flushHandshakePending();
    synchronizer.syncOpenEditors();

    StartupManager.getInstance(project)
        .registerPostStartupActivity(
            (DumbAwareRunnable)
                () -> {
                  EtsLspDocumentSynchronizer s = synchronizer;
                  if (s != null && !project.isDisposed()) {
                    s.syncOpenEditors();
                  }
                });

    // The delayed resync moves to the UI thread with NON_MODAL, so it waits while a modal dialog
    // is open.
    AppExecutorUtil.getAppScheduledExecutorService()
        .schedule(
            () -> {
              if (project.isDisposed()) {
                return;
              }
              EtsLspDocumentSynchronizer s = synchronizer;
              if (s != null) {
                ApplicationManager.getApplication().invokeLater(s::syncOpenEditors, ModalityState.NON_MODAL);
              }
            },
            2_000,
            TimeUnit.MILLISECONDS);
  }

  @NotNull
  private InitializeParams buildInitializeParams() {
    InitializeParams params = new InitializeParams();
    // Sends the client's own OS process id as the LSP processId.
    params.setProcessId((int) ProcessHandle.current().pid());
    params.setClientInfo(new ClientInfo("KMP OHOS Support", "0.1"));
    params.setInitializationOptions(EtsLanguageServer.createInitializationOptions(project));

    String basePath = project.getBasePath();
    if (basePath != null) {
      Path path = Path.of(basePath).toAbsolutePath().normalize();
      String rootUri = path.toUri().toString();
      params.setRootUri(rootUri);
      WorkspaceFolder folder = new WorkspaceFolder();
      folder.setUri(rootUri);
      folder.setName(project.getName());
      params.setWorkspaceFolders(Collections.singletonList(folder));
    }

    ClientCapabilities caps = new ClientCapabilities();
    WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
    // Declares that the client handles workspace/configuration requests.
    workspace.setConfiguration(true);
    caps.setWorkspace(workspace);

    TextDocumentClientCapabilities text = new TextDocumentClientCapabilities();
    CompletionCapabilities completionCaps = new CompletionCapabilities();
    CompletionItemCapabilities itemCaps = new CompletionItemCapabilities();
    // Asks the server for plain completion text instead of snippet syntax.
    itemCaps.setSnippetSupport(Boolean.FALSE);
    completionCaps.setCompletionItem(itemCaps);
    text.setCompletion(completionCaps);
    caps.setTextDocument(text);

    params.setCapabilities(caps);
    return params;
  }

  private void startStderrDrain(@NotNull Process p) {
    Thread t = new Thread(() -> drainProcessStderrToLog(p), "EtsLsp-stderr");
    t.setDaemon(true);
    t.setUncaughtExceptionHandler(EtsLspProjectService::logThreadException);
    t.start();
  }

  private static void logThreadException(Thread thread, Throwable throwable) {
    LOG.error("Uncaught exception in thread '" + thread.getName() + "'", throwable);
  }

  /**
   * Try-with-resources closes the reader; any read failure ends the drain and is logged at info
   * level.
   */
  private static void drainProcessStderrToLog(@NotNull Process p) {
    try (BufferedReader r =
        new BufferedReader(
            new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
      drainStderrLines(r);
    } catch (Exception ignored) {
      LOG.info(String.valueOf(ignored.getMessage()));
    }
  }

  /**
   * Every line is read, so the pipe keeps emptying, but a line is logged only when LSP debug is
   * enabled.
   */
  private static void drainStderrLines(@NotNull BufferedReader r) throws IOException {
    String line;
    while ((line = r.readLine()) != null) {
      if (ArkTsLspDebug.isEnabled()) {
        LOG.info("[ArkTS LSP stderr] " + line);
      }
    }
  }

  private static void logLspDebug(@NotNull String message) {
    if (ArkTsLspDebug.isEnabled()) {
      LOG.info(message);
    }
  }

  /**
   * Synchronized with flushHandshakePending so a runnable cannot be added after the queue was
   * copied but before the flag was set, which would leave it stranded.
   */
  public synchronized void runWhenHandshakeReady(@NotNull Runnable runnable) {
    if (handshakeComplete.get()) {
      ApplicationManager.getApplication().executeOnPooledThread(runnable);
    } else {
      pendingAfterHandshake.add(runnable);
    }
  }

  /**
   * Copies and clears under the monitor, then dispatches each runnable to its own pooled task, so
   * their run order is not guaranteed.
   */
  private synchronized void flushHandshakePending() {
    handshakeComplete.set(true);
    List<Runnable> copy = new ArrayList<>(pendingAfterHandshake);
    pendingAfterHandshake.clear();
    for (Runnable r : copy) {
      ApplicationManager.getApplication().executeOnPooledThread(r);
    }
  }

  public boolean isHandshakeComplete() {
    return handshakeComplete.get();
  }

  /**
   * @return negotiated LSP4J remote proxy, or {@code null} if startup failed or not running.
   */
  @Nullable
  public LanguageServer getLanguageServer() {
    return languageServer;
  }

  private void notifyLanguageServerStartedSuccessfully() {
    ApplicationManager.getApplication()
        .invokeLater(
            () -> {
              if (project.isDisposed()) {
                return;
              }
              NotificationGroup group =
                  NotificationGroupManager.getInstance().getNotificationGroup("ArkTS.LspServer");
              if (group == null) {
                return;
              }
              group
                  .createNotification(
                      "ArkTS 语言服务",
                      "语言服务已成功启动。",
                      NotificationType.INFORMATION)
                  .notify(project);
            },
            ModalityState.NON_MODAL);
  }

  private void notifyLanguageServerStartFailed(@NotNull Throwable error) {
    // A null or blank message falls back to the simple class name, such as "TimeoutException"; a
    // 500-character message is cut to 397 characters plus "...", giving 400.
    String reason = error.getMessage();
    if (reason == null || reason.isBlank()) {
      reason = error.getClass().getSimpleName();
    } else if (reason.length() > 400) {
      reason = reason.substring(0, 397) + "...";
    }
    String content =
        "语言服务启动失败："
            + reason
            + "。请确认已安装 node 且在 PATH 中，并检查 Settings → ArkTS Language Server 中的 SDK 路径；完整堆栈见 idea.log。";
    ApplicationManager.getApplication()
        .invokeLater(
            () -> {
              if (project.isDisposed()) {
                return;
              }
              NotificationGroup group =
                  NotificationGroupManager.getInstance().getNotificationGroup("ArkTS.LspServer");
              if (group == null) {
                return;
              }
              group
                  .createNotification("ArkTS 语言服务", content, NotificationType.ERROR)
                  .notify(project);
            },
            ModalityState.NON_MODAL);
  }

  /**
   * Queued work is dropped first, then the synchronizer is disposed, then languageServer is
   * nulled, all before shutdown, so no new traffic targets a server that is going away.
   */
  private void stopRunningServer() {
    synchronized (this) {
      pendingAfterHandshake.clear();
    }
    if (synchronizer != null) {
      synchronizer.dispose();
      synchronizer = null;
    }

    LanguageServer server = languageServer;
    languageServer = null;
    if (server != null) {
      try {
        // Waits at most 5 seconds; exit is still sent if shutdown fails or times out.
        server.shutdown().get(5, TimeUnit.SECONDS);
      } catch (Exception ignored) {
        LOG.info(String.valueOf(ignored.getMessage()));
      }
      try {
        server.exit();
      } catch (Exception ignored) {
        LOG.info(String.valueOf(ignored.getMessage()));
      }
    }

    shutdownProcessAndExecutor();
    // Cleared last, so a new start cannot begin until teardown has finished.
    startRequested.set(false);
  }

  @Override
  public void dispose() {
    stopRunningServer();
  }

  /**
   * Cancels the listener with interrupt, stops the executor, closes both streams, and kills the
   * process. It then resets handshakeComplete so later runWhenHandshakeReady calls queue again.
   */
  private void shutdownProcessAndExecutor() {
    Future<?> lf = listeningFuture;
    listeningFuture = null;
    if (lf != null) {
      lf.cancel(true);
    }
    ExecutorService ex = rpcExecutor;
    rpcExecutor = null;
    if (ex != null) {
      ex.shutdownNow();
    }

    closeQuietly(languageServerStdout);
    languageServerStdout = null;
    closeQuietly(languageServerStdin);
    languageServerStdin = null;

    Process p = process;
    process = null;
    if (p != null) {
      p.destroyForcibly();
    }
    handshakeComplete.set(false);
  }

  /**
   * Accepts null, and a failed close is only logged, so teardown continues with the remaining
   * resources.
   */
  private static void closeQuietly(@Nullable Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (IOException e) {
      LOG.info(String.valueOf(e.getMessage()));
    }
  }
}
