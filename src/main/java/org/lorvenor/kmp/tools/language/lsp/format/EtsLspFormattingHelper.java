/*
 * Requests whole-file formatting edits from the language server and turns them into final text,
 * for the async Reformat service and for formatDocumentInPlace, which edits a live Document
 * directly. Edits are handed to EtsLspCompletionContributor.applyAdditionalTextEdits, then
 * postProcessFormattedText runs two passes: collapsing whitespace between a declaration head and
 * its '{', and pulling a struct line back to the indent of the decorator above it. Both paths
 * share fetchFormattingEdits, which asks for two-space indentation and waits up to 60 seconds.
 */
package org.lorvenor.kmp.tools.language.lsp.format;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.lorvenor.kmp.tools.language.lsp.completion.EtsLspCompletionContributor;
import org.lorvenor.kmp.tools.language.lsp.config.EtsLspProjectService;
import org.lorvenor.kmp.tools.language.util.LspUriUtil;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared LSP {@code textDocument/formatting} application.
 */
public final class EtsLspFormattingHelper {

    private EtsLspFormattingHelper() {
    }

    /**
     * @throws Exception LSP failure or interruption
     */
    public static void formatDocumentInPlace(@NotNull Project project, @NotNull Document document, @NotNull VirtualFile vf) throws Exception {
        // Unlike the async service, a missing server throws here, and the caller must already hold
        // whatever write access the platform requires to change the document.
        LanguageServer server = EtsLspProjectService.getInstance(project).getLanguageServer();
        if (server == null) {
            throw new IllegalStateException("ArkTS language server not ready");
        }
        List<TextEdit> edits = fetchFormattingEdits(server, vf);
        // No edits means no post-processing either, so the declaration and struct fixes run only
        // when the server changed something.
        if (edits == null || edits.isEmpty()) {
            return;
        }
        EtsLspCompletionContributor.applyAdditionalTextEdits(document, edits);
        String out = postProcessFormattedText(document.getText());
        // setText is called only when post-processing actually altered the edited text.
        if (!out.equals(document.getText())) {
            document.setText(out);
        }
    }

    /**
     * @return edits, or {@code null} if none returned
     */
    @Nullable
    public static List<TextEdit> fetchFormattingEdits(@NotNull LanguageServer server, @NotNull VirtualFile vf) throws Exception {
        DocumentFormattingParams params = new DocumentFormattingParams();
        params.setTextDocument(new TextDocumentIdentifier(LspUriUtil.toUri(vf)));
        FormattingOptions opts = new FormattingOptions();
        // Fixed options, two-space indent with spaces, independent of the project's code style.
        opts.setTabSize(2);
        opts.setInsertSpaces(true);
        params.setOptions(opts);

        // Blocks the calling thread up to 60 seconds; a timeout or an interrupt surfaces as an
        // exception thrown to the caller.
        List<? extends TextEdit> raw = server.getTextDocumentService().formatting(params).get(60, TimeUnit.SECONDS);
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // Copying turns the List<? extends TextEdit> result into a List<TextEdit>.
        return new ArrayList<>(raw);
    }

    /**
     * Applies {@code edits} to a copy of {@code documentText} (for async Reformat merge).
     */
    @NotNull
    public static String applyEditsToTextInWriteCommand(@NotNull String documentText, @NotNull List<TextEdit> edits) {
        // A detached document lets the edits' line and character positions be resolved without
        // touching the editor's own document.
        Document doc = EditorFactory.getInstance().createDocument(documentText);
        EtsLspCompletionContributor.applyAdditionalTextEdits(doc, edits);
        return postProcessFormattedText(doc.getText());
    }

    /**
     * Normalizes small ets-lint styling details in already formatted text:
     * - whitespace between a declaration head and its opening brace collapses to single spaces;
     * - a {@code struct} line is dedented to the indentation of its preceding decorator.
     */
    @NotNull
    private static String postProcessFormattedText(@NotNull String text) {
        String normalized = normalizeDeclarationHeadSpacing(text);
        return alignStructuralKeywordIndentWithPrecedingDecorator(normalized);
    }

    /**
     * Captures indent, keyword, name, an optional generic part without nested '>', and the brace,
     * with (?m) anchoring ^ at each line; the gap may span newlines, so "  struct   Foo<T>\n{"
     * becomes "  struct Foo<T> {", while heads with extends or implements do not match.
     */
    private static final Pattern DECL_HEAD_THEN_BRACE = Pattern.compile(
        "(?m)^(\\s*)(struct|class|interface|enum|record)\\s+([A-Za-z_$][\\w$]*)(<[^>]+>)?\\s+(\\{)");

    @NotNull
    static String normalizeDeclarationHeadSpacing(@NotNull String text) {
        return DECL_HEAD_THEN_BRACE.matcher(text).replaceAll("$1$2 $3$4 $5");
    }

    /**
     * ArkTS/ets-lint: a {@code struct} declaration line that follows a decorator line ({@code @...}),
     * skipping blank lines, and is indented deeper than it gets the decorator's indentation.
     */
    @NotNull
    public static String alignStructuralKeywordIndentWithPrecedingDecorator(@NotNull String text) {
        // The -1 limit keeps trailing empty strings, so rejoining with '\n' reproduces a final
        // newline; any '\r' stays at the end of its line.
        String[] lines = text.split("\n", -1);
        if (lines.length < 2) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i > 0) {
                out.append('\n');
            }
            int j = i - 1;
            // Walks back over blank lines to the nearest non-blank line, which is the one that
            // must be a decorator.
            while (j >= 0 && lines[j].trim().isEmpty()) {
                j--;
            }
            if (j >= 0 && isDecoratorLine(lines[j]) && isStructuralDeclarationLine(line)) {
                String prevIndent = leadingIndent(lines[j]);
                String curIndent = leadingIndent(line);
                // Only deeper indentation is reduced: "  @Component" followed by "    struct A {"
                // gives "  struct A {", while a shallower struct line is kept as is.
                if (curIndent.length() > prevIndent.length()) {
                    line = prevIndent + line.substring(curIndent.length());
                }
            }
            out.append(line);
        }
        return out.toString();
    }

    private static boolean isDecoratorLine(@NotNull String line) {
        String t = line.trim();
        return !t.isEmpty() && t.charAt(0) == '@';
    }

    private static boolean isStructuralDeclarationLine(@NotNull String line) {
        String t = line.trim();
        // Requires "struct" followed by a space, so a bare "struct" or "struct\tA" is not
        // adjusted.
        return !t.isEmpty() && t.startsWith("struct ");
    }

    @NotNull
    private static String leadingIndent(@NotNull String line) {
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            // Only spaces and tabs count as indentation.
            if (c != ' ' && c != '\t') {
                break;
            }
            i++;
        }
        return line.substring(0, i);
    }
}
