/*
 * Rebuilds cross-language definition links for one file. execute normalizes the uri and hands off
 * to processPath on a pooled thread. processPath builds Entry objects under a read action from
 * CrossService link data, then queues applyEntries on the EDT, which drops the file's old
 * highlights and registry entries and adds the new ones. C++ files take their positions straight
 * from the links, while other files are searched line by line for each link's source text. The
 * project is checked for disposal before each hop, since it can close in between.
 */
package org.lorvenor.kmp.tools.language.lsp.listener;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.lorvenor.kmp.tools.language.cross.CrossService;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.DefinitionPositionLink;
import org.lorvenor.kmp.tools.language.cross.highlight.HighlightUtil;
import org.lorvenor.kmp.tools.language.lsp.registry.DefinitionRegistry;
import org.lorvenor.kmp.tools.language.lsp.registry.dto.Entry;
import org.lorvenor.kmp.tools.language.psi.PsiUtil;
import org.lorvenor.kmp.tools.language.util.LspPathUtil;
import org.lorvenor.kmp.tools.language.util.VirtualFileUtil;

public class FileOpenEvent {
    public static void execute(Project project, String uri) {
        if (project == null) {
            return;
        }
        String path = LspPathUtil.normalize(uri);
        ApplicationManager.getApplication().executeOnPooledThread(() -> processPath(project, path));
    }

    /**
     * Blocks the calling thread for the read action but not for the EDT step; ModifyListener calls
     * it directly from its own background threads.
     */
    static void processPath(Project project, String filePath) {
        if (project.isDisposed()) {
            return;
        }
        List<Entry> entries = ApplicationManager.getApplication().runReadAction((Computable<List<Entry>>) () -> {
            if (project.isDisposed()) {
                return List.of();
            }
            List<DefinitionPositionLink> links = CrossService.getDefPositionInFile(project, filePath);
            return generateRefToDefLink(project, filePath, links);
        });

        if (project.isDisposed()) {
            return;
        }
        // Highlights and registry updates are applied on the EDT
        ApplicationManager.getApplication().invokeLater(
                () -> applyEntries(project, filePath, entries),
                ModalityState.NON_MODAL
        );
    }

    private static void applyEntries(Project project, String filePath, List<Entry> entries) {
        if (project.isDisposed()) {
            return;
        }
        // Clearing comes before registering so entries from a previous pass over this file don't
        // linger; an empty list therefore just clears the file.
        HighlightUtil.clearCrossDefinitionHighlight(project, filePath);
        DefinitionRegistry.removeByRefPath(project, filePath);

        for (Entry entry : entries) {
            DefinitionRegistry.register(project, entry);
            HighlightUtil.highlightCrossDefinition(project, entry);
        }
    }

    /**
     * Returns an empty list when the path is null, there are no links, the file isn't on disk, or
     * no link has a non-empty source string.
     */
    public static List<Entry> generateRefToDefLink(Project project, String filePath, List<DefinitionPositionLink> links) {
        List<Entry> entries = new ArrayList<>();

        if (filePath == null || links.isEmpty()) {
            return entries;
        }

        Path path = Paths.get(filePath);
        if (!Files.exists(path)) {
            return entries;
        }

        List<DefinitionPositionLink> validSearchLinks = links.stream()
                .filter(s -> s != null && !s.src.str.isEmpty())
                .toList();

        if (validSearchLinks.isEmpty()) {
            return entries;
        }

        if (PsiUtil.isCppElement(filePath)) {
            appendCppDefinitionEntries(filePath, validSearchLinks, entries);
        } else {
            VirtualFileUtil.traverseDocumentLine(
                    project,
                    filePath,
                    (idx, line) -> appendTextualMatchesOnLine(filePath, idx, line, validSearchLinks, entries)
            );
        }
        return entries;
    }

    private static void appendCppDefinitionEntries(String filePath, List<DefinitionPositionLink> validSearchLinks, List<Entry> entries) {
        for (DefinitionPositionLink searchPosition : validSearchLinks) {
            CrossPosition src = searchPosition.src;
            CrossPosition dst = searchPosition.dst;
            // Adds one entry per link, with the source line, column and width taken as given; the
            // target length is the length of dst.str.
            entries.add(new Entry(
                    filePath,
                    src.line, src.character, src.width,
                    dst.uri, dst.line, dst.character, dst.str.length()
            ));
        }
    }

    private static void appendTextualMatchesOnLine(String filePath, int idx, String line,
                                                   List<DefinitionPositionLink> validSearchLinks, List<Entry> entries) {
        for (DefinitionPositionLink searchPosition : validSearchLinks) {
            appendMatchesForSearchPosition(filePath, idx, line, searchPosition, entries);
        }
    }

    private static void appendMatchesForSearchPosition(String filePath, int idx, String line,
                                                       DefinitionPositionLink searchPosition, List<Entry> entries) {
        // Finds every non-overlapping occurrence of the source text, stepping past it by its
        // length, while the suffix is cut after src.width characters. For example, on line "
        // foo(x)" with "foo" and width 3, the index is 2, the prefix is "" and the suffix is
        // "(x)", so an entry is added at column 2 if isPrefix accepts "".
        for (int index = 0; (index = line.indexOf(searchPosition.src.str, index)) != -1;
             index += searchPosition.src.str.length()) {
            String prefix = line.substring(0, index).trim();
            String suffix = line.substring(index + searchPosition.src.width);

            if (!searchPosition.isPrefix(prefix)) {
                continue;
            }
            // The match must end the line or be followed by "(" or a space, so "foobar" and "foo;"
            // are skipped when searching for "foo".
            if (!(suffix.startsWith("(") || suffix.startsWith(" ") || suffix.isEmpty())) {
                continue;
            }

            entries.add(new Entry(
                    filePath,
                    idx, index, searchPosition.src.width,
                    searchPosition.dst.uri, searchPosition.dst.line,
                    searchPosition.dst.character, searchPosition.dst.str.length()
            ));
        }
    }
}
