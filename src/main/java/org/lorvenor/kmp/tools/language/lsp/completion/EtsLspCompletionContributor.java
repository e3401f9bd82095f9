/*
 * Supplies code completion for ArkTS files by sending textDocument/completion to the project's
 * language server and turning the reply into lookup elements. fillCompletionVariants limits work
 * to files synced to LSP. addLspCompletions then requires a finished handshake, narrows the result
 * set to a locally computed identifier prefix, and flushes pending didChange notifications so the
 * server sees the current text. It blocks for the reply and converts each item. Items with a text
 * edit become EtsLspCompletionLookupElement; others become plain builders.
 * applyAdditionalTextEdits is shared with that lookup element.
 */
package org.lorvenor.kmp.tools.language.lsp.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PlainPrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.lorvenor.kmp.tools.language.lsp.config.EtsLspProjectService;
import org.lorvenor.kmp.tools.language.util.ArkTsLspFileUtil;
import org.lorvenor.kmp.tools.language.util.LspDocumentOffsets;
import org.lorvenor.kmp.tools.language.util.LspUriUtil;
import org.eclipse.lsp4j.CompletionContext;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Uses LSP textDocument/completion only. */
public class EtsLspCompletionContributor extends CompletionContributor implements DumbAware {
    /**
     * Logs completion request failures, including timeouts.
     */
    private static final Logger LOG = Logger.getInstance(EtsLspCompletionContributor.class);

    @Override
    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        PsiFile file = parameters.getOriginalFile();
        // Files without a virtual file, such as in-memory ones, get no LSP completions.
        VirtualFile vf = file.getVirtualFile();
        if (vf == null) {
            return;
        }
        boolean inScope =
                ReadAction.compute(() -> ArkTsLspFileUtil.shouldSyncToLsp(file.getProject(), vf));
        if (!inScope) {
            return;
        }
        addLspCompletions(parameters, result);
    }

    private static void addLspCompletions(
            @NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        Project project = parameters.getOriginalFile().getProject();
        EtsLspProjectService svc = EtsLspProjectService.getInstance(project);
        // The service is asked to start on every call, but items are requested only once the
        // handshake has completed; until then this invocation adds nothing.
        svc.startInBackground();
        if (!svc.isHandshakeComplete()) {
            return;
        }
        LanguageServer server = svc.getLanguageServer();
        if (server == null) {
            return;
        }
        VirtualFile vf = parameters.getOriginalFile().getVirtualFile();
        if (vf == null) {
            return;
        }
        Document doc = parameters.getEditor().getDocument();
        int offset = parameters.getOffset();
        // The prefix comes from identifierPrefixBeforeCaret rather than the platform default, and
        // matching ignores case, so "Fo" still matches an item "foo".
        CompletionResultSet out = result.withPrefixMatcher(new PlainPrefixMatcher(identifierPrefixBeforeCaret(doc, offset)))
                .caseInsensitive();
        // Flushed before building params so the server's copy of the document includes the
        // characters typed just before completion was invoked.
        svc.flushPendingDidChange(vf);
        CompletionParams params = buildCompletionParams(doc, offset, vf);
        // Any failure, including a timeout, is logged and simply yields no items, leaving
        // completion usable.
        try {
            addItemsFromLspResponse(out, server, params, offset);
        } catch (Exception e) {
            LOG.warn("ArkTS LSP completion failed", e);
        }
    }

    /**
     * The trigger is reported as "." only when the character directly before the caret on the same
     * line is a dot: "obj.|" gives TriggerCharacter, "obj.fo|" gives Invoked. The offset >
     * lineStart test keeps charAt from reading the previous line's newline or index -1.
     */
    private static @NotNull CompletionParams buildCompletionParams(
            @NotNull Document doc, int offset, @NotNull VirtualFile vf) {
        CompletionParams params = new CompletionParams();
        params.setTextDocument(new TextDocumentIdentifier(LspUriUtil.toUri(vf)));
        params.setPosition(LspDocumentOffsets.positionFromOffset(doc, offset));
        CompletionContext ctx = new CompletionContext();
        int lineStart = doc.getLineStartOffset(doc.getLineNumber(offset));
        if (offset > lineStart && doc.getCharsSequence().charAt(offset - 1) == '.') {
            ctx.setTriggerKind(CompletionTriggerKind.TriggerCharacter);
            ctx.setTriggerCharacter(".");
        } else {
            ctx.setTriggerKind(CompletionTriggerKind.Invoked);
        }
        params.setContext(ctx);
        return params;
    }

    private static void addItemsFromLspResponse(
            @NotNull CompletionResultSet result,
            @NotNull LanguageServer server,
            @NotNull CompletionParams params,
            int offset)
            throws Exception {
        // Blocks the completion thread for at most 15 seconds; a TimeoutException propagates to
        // the catch in addLspCompletions.
        Either<List<CompletionItem>, CompletionList> either = server.getTextDocumentService()
                .completion(params)
                .get(15, TimeUnit.SECONDS);
        List<CompletionItem> items = unwrapCompletionEither(either);
        for (CompletionItem item : items) {
            LookupElement el = toLookup(item, offset);
            if (el != null) {
                result.addElement(el);
            }
        }
    }

    /**
     * The server may answer with a bare list or a CompletionList; both are flattened into one
     * list, and a null on either side gives an empty list.
     */
    private static @NotNull List<CompletionItem> unwrapCompletionEither(
            @NotNull Either<List<CompletionItem>, CompletionList> either) {
        List<CompletionItem> items = new ArrayList<>();
        if (either.isLeft()) {
            List<CompletionItem> left = either.getLeft();
            if (left != null) {
                items.addAll(left);
            }
        } else if (either.isRight()) {
            CompletionList list = either.getRight();
            if (list != null && list.getItems() != null) {
                items.addAll(list.getItems());
            }
        }
        return items;
    }

    /**
     * Items with a null or empty label are dropped. Items with a text edit use the custom element,
     * which applies the server's range on insert. Others insert insertText, or the label, with
     * snippet placeholders stripped, so "foo(${1:x})" inserts "foo()" while showing the label.
     * Detail becomes greyed type text, and filterText becomes an extra lookup string.
     */
    private static @Nullable LookupElement toLookup(@NotNull CompletionItem item, int completionOffset) {
        String label = item.getLabel();
        if (label == null || label.isEmpty()) {
            return null;
        }
        if (item.getTextEdit() != null) {
            return new EtsLspCompletionLookupElement(item);
        }
        String insertFallback = item.getInsertText() != null ? item.getInsertText() : label;
        insertFallback = EtsLspCompletionLookupElement.stripSnippetPlaceholders(insertFallback);
        LookupElementBuilder b = LookupElementBuilder.create(insertFallback);
        if (!insertFallback.equals(label)) {
            b = b.withPresentableText(label);
        }
        if (item.getDetail() != null) {
            b = b.withTypeText(item.getDetail(), true);
        }
        if (item.getFilterText() != null && !item.getFilterText().isEmpty()) {
            b = b.withLookupString(item.getFilterText());
        }
        return b;
    }

    /**
     * Edits run in descending start order so each replacement leaves the offsets of edits before
     * it untouched: with edits at 10 and 40, the one at 40 goes first. The list is copied so the
     * caller's order is kept, and range-less edits are skipped.
     */
    public static void applyAdditionalTextEdits(@NotNull Document doc, @NotNull List<TextEdit> edits) {
        List<TextEdit> copy = new ArrayList<>(edits);
        copy.sort(
                (a, b) -> Integer.compare(
                        textEditStartOffset(doc, b),
                        textEditStartOffset(doc, a)));
        for (TextEdit e : copy) {
            if (e == null || e.getRange() == null) {
                continue;
            }
            TextRange tr = LspDocumentOffsets.textRangeFromRange(doc, e.getRange());
            String nt = e.getNewText() != null ? e.getNewText() : "";
            doc.replaceString(tr.getStartOffset(), tr.getEndOffset(), nt);
        }
    }

    /**
     * A missing range or start sorts as offset 0, which places the edit last in the descending
     * order.
     */
    private static int textEditStartOffset(@NotNull Document doc, @NotNull TextEdit e) {
        Range r = e.getRange();
        if (r == null || r.getStart() == null) {
            return 0;
        }
        return LspDocumentOffsets.offsetFromPosition(doc, r.getStart());
    }

    /**
     * Walks back from the caret over letters, digits, '_' and '$', stopping at line start: "
     * this.$fo|" gives "$fo", and a caret right after "." gives "".
     */
    private static @NotNull String identifierPrefixBeforeCaret(@NotNull Document doc, int offset) {
        int lineStart = doc.getLineStartOffset(doc.getLineNumber(offset));
        int i = offset;
        CharSequence cs = doc.getCharsSequence();
        while (i > lineStart) {
            char c = cs.charAt(i - 1);
            if (c == '$' || c == '_' || Character.isLetterOrDigit(c)) {
                i--;
            } else {
                break;
            }
        }
        return i < offset ? doc.getText(new TextRange(i, offset)) : "";
    }
}
