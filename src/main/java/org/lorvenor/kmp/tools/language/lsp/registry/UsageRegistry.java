/*
 * Finds usages: for a point sitting exactly on a definition's start, it returns the reference
 * location of every entry registered against that definition, in list order, or an empty list when
 * none match.
 */
package org.lorvenor.kmp.tools.language.lsp.registry;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.lsp.registry.dto.Entry;
import org.lorvenor.kmp.tools.language.util.LspPathUtil;

public class UsageRegistry extends BaseRegistry {

    public static synchronized List<CrossPosition> lookup(Project project, CrossPosition pos) {
        return lookup(project, pos.uri, pos.line, pos.character);
    }

    public static synchronized List<CrossPosition> lookup(Project project, String uri, int row, int col) {
        String path = LspPathUtil.normalize(uri);
        List<CrossPosition> poses = new ArrayList<>();
        for (Entry entry : ENTRIES_CACHE.get(project.toString())) {
            // defContainPoint matches the start column only, so a point inside the name but past
            // its first character finds nothing.
            if (entry.defContainPoint(path, row, col)) {
                poses.add(new CrossPosition(entry.refPath, entry.refRow, entry.refCol, entry.refWidth));
            }
        }
        return poses;
    }
}
