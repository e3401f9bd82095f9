/*
 * Answers Go to Declaration for files synced to the ArkTs language server by sending
 * textDocument/definition and turning each returned location into a navigable PSI target.
 * getGotoDeclarationTargets checks the file and gets the server only after the handshake has
 * completed. It then converts the editor offset to an LSP position and waits for the reply with
 * bounded timeouts, moving the wait onto a pooled thread when called on the EDT. The reply, either
 * plain Locations or LocationLinks, is mapped under a read action. Each URI resolves to a PSI file
 * and document, and the position becomes an offset that is adjusted and moved past leading
 * modifiers onto the declared name. Null is returned whenever any step yields nothing.
 */
package org.lorvenor.kmp.tools.language.lsp.navigation;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.lorvenor.kmp.tools.language.lsp.config.EtsLspProjectService;
import org.lorvenor.kmp.tools.language.util.ArkTsLspFileUtil;
import org.lorvenor.kmp.tools.language.util.LspDocumentOffsets;
import org.lorvenor.kmp.tools.language.util.LspUriUtil;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Go to Definition (⌘B): when the file is synced to ArkTs LSP, resolve via {@code textDocument/definition}.
 */
public final class EtsLspGotoDeclarationHandler implements GotoDeclarationHandler {

    private static final Logger LOG = Logger.getInstance(EtsLspGotoDeclarationHandler.class);

    /**
     * Every guard returns null rather than an empty array, so a missing file, an unsynced file or
     * an incomplete handshake yields no LSP targets; timeouts and other exceptions are logged and
     * also turned into null.
     */
    @Override
    public PsiElement @Nullable [] getGotoDeclarationTargets(@Nullable PsiElement sourceElement, int offset, Editor editor) {
        if (sourceElement == null || editor == null) {
            return null;
        }
        PsiFile containingFile = sourceElement.getContainingFile();
        if (containingFile == null) {
            return null;
        }
        VirtualFile vf = containingFile.getVirtualFile();
        if (vf == null) {
            return null;
        }
        // Null when the file is not meant for the LSP or the handshake has not finished, so no
        // request is sent in those states.
        LanguageServer server = resolveLanguageServerForArkTs(containingFile, vf);
        if (server == null) {
            return null;
        }

        Project project = containingFile.getProject();
        Document doc = editor.getDocument();
        // The offset is converted against the editor's document, which is the text the caret
        // offset refers to.
        Position pos = LspDocumentOffsets.positionFromOffset(doc, offset);
        DefinitionParams params = new DefinitionParams();
        // The server identifies documents by URI, so the virtual file is converted with
        // LspUriUtil.
        params.setTextDocument(new TextDocumentIdentifier(LspUriUtil.toUri(vf)));
        params.setPosition(pos);

        CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> future =
                server.getTextDocumentService().definition(params);
        try {
            // Null here means the server answered with no result.
            Either<List<? extends Location>, List<? extends LocationLink>> either = awaitDefinitionEither(future);
            if (either == null) {
                return null;
            }
            // Resolving URIs to PSI files and reading documents needs read access, so the mapping
            // runs inside a read action only after the wait, and the lock is not held while
            // blocked on the server.
            return ApplicationManager.getApplication().runReadAction(
                    (Computable<PsiElement[]>) () -> definitionTargetsFromEither(project, either));
        } catch (TimeoutException e) {
            // A timeout caught here comes from the direct 20-second wait or the outer 25-second
            // wait; an inner 20-second timeout on the EDT path arrives wrapped in an
            // ExecutionException and is logged by the general catch below.
            LOG.warn("textDocument/definition timed out", e);
            return null;
        } catch (Exception e) {
            LOG.warn("textDocument/definition failed", e);
            return null;
        }
    }

    /**
     * When invoked on the EDT (e.g. ⌘B), block on a pooled thread and wait with a bounded timeout.
     */
    private static @Nullable Either<List<? extends Location>, List<? extends LocationLink>> awaitDefinitionEither(
            CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> future) throws Exception {
        // On the EDT the server's future is awaited from a pooled thread while the EDT waits on
        // that task for up to 25 seconds, five more than the inner 20-second wait, so the inner
        // timeout normally fires first.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            return CompletableFuture.supplyAsync(() -> getDefinitionEitherOrThrow(future), AppExecutorUtil.getAppExecutorService())
                    .get(25, TimeUnit.SECONDS);
        }
        // Off the EDT the server's future is awaited directly for 20 seconds.
        return future.get(20, TimeUnit.SECONDS);
    }

    private static Either<List<? extends Location>, List<? extends LocationLink>> getDefinitionEitherOrThrow(
            CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> future) {
        try {
            // Checked exceptions from get, including TimeoutException, are wrapped in
            // RuntimeException so the supplyAsync lambda can throw them; the caller then sees them
            // inside an ExecutionException.
            return future.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return targets, or null when LSP returned no locations
     */
    private static PsiElement @Nullable [] definitionTargetsFromEither(
            @NotNull Project project,
            @NotNull Either<List<? extends Location>, List<? extends LocationLink>> either) {
        // Left holds plain Locations and right holds LocationLinks; an Either carries only one of
        // them.
        List<PsiElement> out = new ArrayList<>();
        if (either.isLeft()) {
            addDefinitionTargetsFromLocations(project, out, either.getLeft());
        } else {
            addDefinitionTargetsFromLocationLinks(project, out, either.getRight());
        }
        // An empty list becomes null, so a reply whose locations all fail to resolve is treated
        // the same as no result.
        return out.isEmpty() ? null : out.toArray(new PsiElement[0]);
    }

    private static void addDefinitionTargetsFromLocations(
            @NotNull Project project,
            @NotNull List<PsiElement> out,
            @Nullable List<? extends Location> left) {
        if (left == null) {
            return;
        }
        for (Location loc : left) {
            // Entries without a URI or range are skipped, since definitionCaret would otherwise
            // fall back to position 0:0.
            if (loc == null || loc.getUri() == null || loc.getRange() == null) {
                continue;
            }
            addDefinitionTarget(project, out, loc.getUri(), LspNavigationPositions.definitionCaret(loc));
        }
    }

    private static void addDefinitionTargetsFromLocationLinks(
            @NotNull Project project,
            @NotNull List<PsiElement> out,
            @Nullable List<? extends LocationLink> links) {
        if (links == null) {
            return;
        }
        for (LocationLink link : links) {
            // Only the target URI is required here, because definitionCaret falls back from the
            // selection range start to the target range start and then to 0:0.
            if (link.getTargetUri() == null) {
                continue;
            }
            addDefinitionTarget(project, out, link.getTargetUri(), LspNavigationPositions.definitionCaret(link));
        }
    }

    private static @Nullable LanguageServer resolveLanguageServerForArkTs(@NotNull PsiFile file, @NotNull VirtualFile vf) {
        Project project = file.getProject();
        // Files that the sync logic does not send to the server get no LSP definition lookup.
        if (!ArkTsLspFileUtil.shouldSyncToLsp(project, vf)) {
            return null;
        }
        EtsLspProjectService svc = EtsLspProjectService.getInstance(project);
        if (!svc.isHandshakeComplete()) {
            return null;
        }
        return svc.getLanguageServer();
    }

    private static void addDefinitionTarget(
            @NotNull Project project,
            @NotNull List<PsiElement> out,
            @NotNull String uri,
            @NotNull Position lspStart) {
        // Targets whose URI has no virtual file, PSI file or document are dropped without adding
        // anything to the list.
        VirtualFile targetVf = LspUriUtil.findVirtualFileByUri(uri);
        if (targetVf == null) {
            return;
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(targetVf);
        if (psiFile == null) {
            return;
        }
        // The document from FileDocumentManager is tried first, then the one PsiDocumentManager
        // holds for the PSI file.
        Document targetDoc = FileDocumentManager.getInstance().getDocument(targetVf);
        if (targetDoc == null) {
            targetDoc = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        }
        if (targetDoc == null) {
            return;
        }
        // The line and character position is turned into an offset in the target document, then
        // adjusted by LspDocumentOffsets using both the original position and that offset.
        int start = LspDocumentOffsets.offsetFromPosition(targetDoc, lspStart);
        start = LspDocumentOffsets.adjustDefinitionCaretOffset(targetDoc, lspStart, start);
        // Refine from leading modifiers to the declared binding name (e.g. `Options` in `export interface Options`).
        start = LspNavigationPositions.refineOffsetToBindingName(targetDoc, start);
        // The document length is passed as the upper bound so the element can clamp the offset
        // into range.
        out.add(new LspDefinitionTargetElement(psiFile, start, targetDoc.getTextLength()));
    }

}
