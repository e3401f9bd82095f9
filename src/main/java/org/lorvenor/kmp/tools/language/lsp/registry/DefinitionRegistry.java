/*
 * Answers go-to-definition queries by scanning the project's entries for those whose reference
 * span covers the given point. The LSP variant wraps only the first hit and returns null when
 * nothing covers the point. The CrossPosition variant collects the definition location of every
 * covering entry.
 */
package org.lorvenor.kmp.tools.language.lsp.registry;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.lsp.protocol.dto.LspPosition;
import org.lorvenor.kmp.tools.language.lsp.protocol.wrapper.DefinitionWrapper;
import org.lorvenor.kmp.tools.language.lsp.registry.dto.Entry;
import org.lorvenor.kmp.tools.language.util.LspPathUtil;

public class DefinitionRegistry extends BaseRegistry {

    public static synchronized String lookup(Project project, LspPosition lspPosition) {
        return lookup(project, lspPosition.uri, lspPosition.line, lspPosition.character);
    }

    public static synchronized String lookup(Project project, String uri, int row, int col) {
        String path = LspPathUtil.normalize(uri);
        // The first entry in the list whose span covers the point wins, even when later entries
        // overlap it.
        for (Entry entry : ENTRIES_CACHE.get(project.toString())) {
            if (entry.refContainPoint(path, row, col)) {
                return DefinitionWrapper.wrap(entry);
            }
        }
        return null;
    }

    public static synchronized List<CrossPosition> lookup(Project project, CrossPosition crossPosition) {
        String path = LspPathUtil.normalize(crossPosition.uri);
        List<CrossPosition> positions = new ArrayList<>();
        for (Entry entry : ENTRIES_CACHE.get(project.toString())) {
            if (entry.refContainPoint(path, crossPosition.line, crossPosition.character)) {
                // Each hit becomes a new position built from the entry's definition fields,
                // including its width, and an empty list means no entry matched.
                positions.add(new CrossPosition(entry.defPath, entry.defRow, entry.defCol, entry.defWidth));
            }
        }
        return positions;
    }
}
