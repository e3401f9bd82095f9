/*
 * Holds the shared list of reference-to-definition entries that all registry subclasses read,
 * grouped per project under the project's toString() key. register appends to that project's list,
 * and removeByRefPath drops each entry whose normalized reference path equals the normalized
 * argument.
 */
package org.lorvenor.kmp.tools.language.lsp.registry;

import com.intellij.openapi.project.Project;

import java.util.List;

import org.lorvenor.kmp.tools.language.cross.cache.ListCache;
import org.lorvenor.kmp.tools.language.lsp.registry.dto.Entry;
import org.lorvenor.kmp.tools.language.util.LspPathUtil;

public class BaseRegistry {
    public static final ListCache<Entry> ENTRIES_CACHE = new ListCache<>();

    public static void register(Project project, Entry entry) {
        ENTRIES_CACHE.add(project.toString(), entry);
    }

    public static void removeByRefPath(Project project, String refPath) {
        String refPathNormalized = LspPathUtil.normalize(refPath);

        // Returns early when the project has no list yet, so this method never asks the cache for
        // an absent key.
        if (!ENTRIES_CACHE.containsKey(project.toString())) {
            return;
        }
        List<Entry> entries = ENTRIES_CACHE.get(project.toString());
        entries.removeIf(entry -> LspPathUtil.normalize(entry.refPath).equals(refPathNormalized));
    }
}
