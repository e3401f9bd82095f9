/*
 * Removes LSP diagnostics for one ArkTS/TypeScript file when they report a relative import as
 * unresolved but the imported module exists on disk. filter reads the file's Document and asks
 * shouldSuppressDiagnostic about each diagnostic. That check first looks for a quoted relative
 * specifier on the diagnostic's line that overlaps its range and resolves. Then, for "cannot find
 * module" diagnostics only, it takes the specifier from the range text or from the line.
 * Resolution starts at the importer's parent directory, climbs for each ../, descends path
 * segments, and tests the leaf as a file, as a file with each known extension, or as a directory
 * with an index file. The class holds only static constants and no mutable state.
 */
package org.lorvenor.kmp.tools.language.lsp.diagnostics;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorvenor.kmp.tools.language.util.LspDocumentOffsets;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drops LSP diagnostics that are false positives for ArkTS/TypeScript relative imports that resolve on
 * disk to a real {@code .ets}/{@code .ts} module.
 */
public final class EtsLspRelativeImportFalsePositiveFilter {

    /**
     * Used only to log the messages of exceptions caught during path lookups.
     */
    private static final Logger LOG =
            Logger.getInstance(EtsLspRelativeImportFalsePositiveFilter.class);

    /** Single- or double-quoted string literal whose body starts with {@code ./} or {@code ../}. */
    private static final Pattern QUOTED_RELATIVE_SPEC =
            Pattern.compile("['\"]((?:\\./|(?:\\.\\./)+)[^'\"]+)['\"]");

    /**
     * Whole-string match for an identifier such as "utils" or "$mod", but not "a-b" or "./x"; a
     * bare specifier that matches is later resolved as "./" + specifier.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_$][\\w$]*$");

    /**
     * Tried in this order after an exact-name match, and the first regular file found wins; index
     * lookup in a directory checks only index.ets and index.ts.
     */
    private static final String[] MODULE_FILE_EXTENSIONS = {".ets", ".ts", ".tsx", ".js"};

    /**
     * Static utility; never instantiated.
     */
    private EtsLspRelativeImportFalsePositiveFilter() {}

    /**
     * Returns the input list itself when the project is disposed, the file is invalid, the list is
     * empty or no Document exists; otherwise returns a new list that keeps the order of kept
     * diagnostics and drops null entries.
     */
    @NotNull
    public static List<Diagnostic> filter(@NotNull Project project, @NotNull VirtualFile importer,
                                          @NotNull List<Diagnostic> diagnostics) {
        if (project.isDisposed() || !importer.isValid() || diagnostics.isEmpty()) {
            return diagnostics;
        }
        Document doc = FileDocumentManager.getInstance().getDocument(importer);
        if (doc == null) {
            return diagnostics;
        }
        List<Diagnostic> out = new ArrayList<>(diagnostics.size());
        for (Diagnostic d : diagnostics) {
            if (d == null) {
                continue;
            }
            if (!shouldSuppressDiagnostic(importer, doc, d)) {
                out.add(d);
            }
        }
        return out;
    }

    /**
     * Suppression has two routes. The first applies to any non-hint diagnostic whose range
     * overlaps a resolvable quoted relative specifier, unless its message is about missing
     * exports. The second applies only to cannot-find-module diagnostics. Example: a range over
     * 'utils' in import x from 'utils' gives inner "utils", which matches IDENTIFIER, so "./utils"
     * is looked up next to the importer.
     */
    public static boolean shouldSuppressDiagnostic(@NotNull VirtualFile importer,
                                                   @NotNull Document doc,
                                                   @NotNull Diagnostic d) {
        // Without a range the diagnostic cannot be placed in the text, so it is kept.
        if (d.getRange() == null) {
            return false;
        }
        DiagnosticSeverity sev = d.getSeverity();
        // Hints are always kept; a null severity goes on to the checks below.
        if (sev == DiagnosticSeverity.Hint) {
            return false;
        }
        TextRange tr = LspDocumentOffsets.clampedTextRangeFromLspRange(doc, d.getRange());
        if (suppressIfOverlapsResolvableRelativeImport(importer, doc, tr)
                && safeToTreatOverlappingRelativeImportAsFalsePositive(d)) {
            return true;
        }
        if (!isCannotFindModuleDiagnostic(d)) {
            return false;
        }
        // The text is trimmed and one matching pair of quotes is removed, so both './a' and ./a
        // give "./a".
        String span = doc.getText(tr).trim();
        String inner = stripOptionalQuotes(span);
        // The range may cover more than the specifier, such as the whole import statement; in that
        // case the quoted relative specifier is taken from the line instead.
        if (!looksLikeRelativeOrBareModuleSpecifier(inner)) {
            String fromLine = extractQuotedRelativeSpecifierFromLine(importer, doc, tr);
            if (fromLine == null) {
                return false;
            }
            inner = fromLine;
        }
        if (!looksLikeRelativeOrBareModuleSpecifier(inner)) {
            return false;
        }
        // A bare identifier such as "utils" is treated as the sibling "./utils".
        if (!inner.startsWith("./") && !inner.startsWith("../")) {
            return moduleExistsForRelativeSpecifier(importer, "./" + inner);
        }
        return moduleExistsForRelativeSpecifier(importer, inner);
    }

    /**
     * True when a quoted relative specifier on the diagnostic's line overlaps the diagnostic range and
     * resolves to a real module on disk.
     */
    private static boolean suppressIfOverlapsResolvableRelativeImport(@NotNull VirtualFile importer,
                                                                      @NotNull Document doc,
                                                                      @NotNull TextRange tr) {
        // Only the line holding the range start is scanned, so a multi-line range is checked
        // against its first line only.
        int line = doc.getLineNumber(tr.getStartOffset());
        int lineStart = doc.getLineStartOffset(line);
        int lineEnd = Math.min(doc.getTextLength(), doc.getLineEndOffset(line));
        if (lineEnd <= lineStart) {
            return false;
        }
        String text = doc.getText(new TextRange(lineStart, lineEnd));
        Matcher m = QUOTED_RELATIVE_SPEC.matcher(text);
        while (m.find()) {
            String spec = m.group(1);
            // Match offsets are relative to the line text, so lineStart turns them into document
            // offsets. Overlap is tested against both the body and the quoted literal, so a range
            // covering only a quote still counts.
            int innerStart = lineStart + m.start(1);
            int innerEnd = lineStart + m.end(1);
            int fullStart = lineStart + m.start();
            int fullEnd = lineStart + m.end();
            if (rangesOverlap(tr.getStartOffset(), tr.getEndOffset(), innerStart, innerEnd)
                    || rangesOverlap(tr.getStartOffset(), tr.getEndOffset(), fullStart, fullEnd)) {
                // Every overlapping match is tried, and the first one that resolves decides.
                if (moduleExistsForRelativeSpecifier(importer, spec)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Missing-export messages are kept even when the import path resolves, since they concern the imported
     * names rather than the module path.
     */
    private static boolean safeToTreatOverlappingRelativeImportAsFalsePositive(@NotNull Diagnostic d) {
        // A diagnostic with no message cannot be about missing exports, so it may be suppressed.
        String msg = d.getMessage();
        if (msg == null) {
            return true;
        }
        String lower = msg.toLowerCase(Locale.ROOT);
        if (lower.contains("exported member") || lower.contains("has no exported")) {
            return false;
        }
        // Chinese messages count as missing-export ones only when the module term appears together
        // with the export or member term.
        if (lower.contains("模块") && (lower.contains("导出") || lower.contains("成员"))) {
            return false;
        }
        return true;
    }

    private static boolean looksLikeRelativeOrBareModuleSpecifier(@NotNull String inner) {
        if (inner.isEmpty()) {
            return false;
        }
        if (inner.startsWith("./") || inner.startsWith("../")) {
            return true;
        }
        return IDENTIFIER.matcher(inner).matches();
    }

    /**
     * Only a matching pair is removed, so 'a" is returned unchanged; text shorter than two
     * characters is also returned as is.
     */
    @NotNull
    private static String stripOptionalQuotes(@NotNull String span) {
        if (span.length() < 2) {
            return span;
        }
        char a = span.charAt(0);
        char b = span.charAt(span.length() - 1);
        if ((a == '\'' && b == '\'') || (a == '"' && b == '"')) {
            return span.substring(1, span.length() - 1).trim();
        }
        return span;
    }

    /**
     * First returns the body of the first quoted relative literal that overlaps the range. If none
     * overlaps, it returns the line's only literal that resolves on disk; when two or more
     * resolve, the choice is ambiguous and the result is null.
     */
    @Nullable
    private static String extractQuotedRelativeSpecifierFromLine(@NotNull VirtualFile importer,
                                                                @NotNull Document doc,
                                                                @NotNull TextRange diag) {
        int pos = diag.getStartOffset();
        int line = doc.getLineNumber(pos);
        int lineStart = doc.getLineStartOffset(line);
        int lineEnd = Math.min(doc.getTextLength(), doc.getLineEndOffset(line));
        if (lineEnd <= lineStart) {
            return null;
        }
        String text = doc.getText(new TextRange(lineStart, lineEnd));
        int relStart = diag.getStartOffset() - lineStart;
        // Widens an empty or inverted range to one character, because rangesOverlap never matches
        // an empty range.
        int relEnd = Math.max(relStart + 1, diag.getEndOffset() - lineStart);
        Matcher m = QUOTED_RELATIVE_SPEC.matcher(text);
        while (m.find()) {
            int oStart = m.start(1);
            int oEnd = m.end(1);
            if (rangesOverlap(relStart, relEnd, oStart, oEnd)
                    || rangesOverlap(relStart, relEnd, m.start(), m.end())) {
                return m.group(1);
            }
        }
        List<String> resolvedOnDisk = new ArrayList<>(2);
        // Restarts matching from the line start for the second pass.
        m.reset();
        while (m.find()) {
            String spec = m.group(1);
            if (!looksLikeRelativeOrBareModuleSpecifier(spec)) {
                continue;
            }
            if (moduleExistsForRelativeSpecifier(importer, spec)) {
                resolvedOnDisk.add(spec);
            }
        }
        return resolvedOnDisk.size() == 1 ? resolvedOnDisk.get(0) : null;
    }

    /**
     * Half-open intervals: touching ends do not overlap, and an empty range never overlaps; for
     * [5,5) against [0,10), max 5 < min 5 is false.
     */
    private static boolean rangesOverlap(int aStart, int aEnd, int bStart, int bEnd) {
        return Math.max(aStart, bStart) < Math.min(aEnd, bEnd);
    }

    /**
     * Matches the TypeScript code 2307 given as a string containing "2307" (such as "TS2307") or
     * as an integer. Otherwise it falls back to English or Chinese message phrases.
     */
    private static boolean isCannotFindModuleDiagnostic(@NotNull Diagnostic d) {
        if (d.getCode() != null && d.getCode().isLeft()) {
            String code = d.getCode().getLeft();
            if (code != null && (code.contains("2307") || "2307".equals(code))) {
                return true;
            }
        }
        if (d.getCode() != null && d.getCode().isRight()) {
            Integer num = d.getCode().getRight();
            if (num != null && num == 2307) {
                return true;
            }
        }
        String msg = d.getMessage();
        if (msg == null) {
            return false;
        }
        String lower = msg.toLowerCase(Locale.ROOT);
        return lower.contains("cannot find module")
                || lower.contains("cannot resolve module")
                || lower.contains("找不到模块")
                || lower.contains("无法找到模块")
                || lower.contains("无法解析模块");
    }

    /**
     * Example: importer /p/src/a/main.ets with "../b/c" starts at /p/src/a, climbs to /p/src,
     * descends into b, then tests leaf "c". Returns false when climbing passes the root, when the
     * path is empty after its prefixes, or when a segment is not a directory. A trailing slash
     * leaves an empty leaf, so "./lib/" fails.
     */
    private static boolean moduleExistsForRelativeSpecifier(@NotNull VirtualFile importer, @NotNull String inner) {
        VirtualFile baseDir = importer.getParent();
        if (baseDir == null) {
            return false;
        }
        String path = inner;
        while (path.startsWith("../")) {
            path = path.substring(3);
            baseDir = baseDir.getParent();
            if (baseDir == null) {
                return false;
            }
        }
        if (path.startsWith("./")) {
            path = path.substring(2);
        }
        // Removes repeated "./" prefixes, as in "././x".
        while (path.startsWith("./")) {
            path = path.substring(2);
        }
        if (path.isEmpty()) {
            return false;
        }
        VirtualFile dir = baseDir;
        for (;;) {
            int slash = path.indexOf('/');
            if (slash < 0) {
                return leafModuleExists(dir, path);
            }
            String seg = path.substring(0, slash);
            path = path.substring(slash + 1);
            // Empty segments from "//" are skipped.
            if (seg.isEmpty()) {
                continue;
            }
            VirtualFile next = resolveDirectoryChild(dir, seg);
            if (next == null) {
                return false;
            }
            dir = next;
        }
    }

    /**
     * For leaf "util", the order is util, then util.ets found as a child and then by path, then
     * util.ts and so on, and finally a directory util with index.ets or index.ts. An exact name
     * such as "a.ets" matches at the first step.
     */
    private static boolean leafModuleExists(@NotNull VirtualFile dir, @NotNull String leaf) {
        if (leaf.isEmpty()) {
            return false;
        }
        VirtualFile exact = dir.findChild(leaf);
        if (exact != null && !exact.isDirectory()) {
            return true;
        }
        LocalFileSystem lfs = LocalFileSystem.getInstance();
        for (String ext : MODULE_FILE_EXTENSIONS) {
            VirtualFile child = dir.findChild(leaf + ext);
            if (child != null && !child.isDirectory()) {
                return true;
            }
            try {
                // Second lookup by the joined absolute path. An exception here is logged and the
                // next extension is tried.
                VirtualFile byPath = lfs.findFileByPath(Paths.get(dir.getPath(), leaf + ext).toString());
                if (byPath != null && byPath.exists() && !byPath.isDirectory()) {
                    return true;
                }
            } catch (Exception ignored) {
                LOG.info(String.valueOf(ignored.getMessage()));
            }
        }
        VirtualFile asDir = dir.findChild(leaf);
        if (asDir != null && asDir.isDirectory()) {
            VirtualFile indexEts = asDir.findChild("index.ets");
            VirtualFile indexTs = asDir.findChild("index.ts");
            return (indexEts != null && !indexEts.isDirectory())
                    || (indexTs != null && !indexTs.isDirectory());
        }
        return false;
    }

    /**
     * Same two-step lookup, child first and then by path; it returns only directories and gives
     * null on failure or exception.
     */
    @Nullable
    private static VirtualFile resolveDirectoryChild(@NotNull VirtualFile dir, @NotNull String seg) {
        VirtualFile next = dir.findChild(seg);
        if (next != null && next.isDirectory()) {
            return next;
        }
        try {
            VirtualFile byPath = LocalFileSystem.getInstance()
                    .findFileByPath(Paths.get(dir.getPath(), seg).toString());
            return byPath != null && byPath.isDirectory() ? byPath : null;
        } catch (Exception ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
            return null;
        }
    }
}
