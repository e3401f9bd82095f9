package org.lorvenor.kmp.tools.language.lsp.diagnostics;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.lorvenor.kmp.tools.language.util.LspUriUtil;
import org.eclipse.lsp4j.Diagnostic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project-level store for latest TS/ETS diagnostics received from the language server.
 * <p>
 * Keys are normalized URIs.
 */
@Service(Service.Level.PROJECT)
public final class EtsLspDiagnosticService {
    /**
     * Values are private copies, and readers get unmodifiable views. The concurrent map lets
     * update and reads proceed without an external lock.
     */
    private final ConcurrentHashMap<String, List<Diagnostic>> map = new ConcurrentHashMap<>();

    @NotNull
    public static EtsLspDiagnosticService getInstance(@NotNull Project project) {
        return project.getService(EtsLspDiagnosticService.class);
    }

    /**
     * Replaces diagnostics for the given file URI. Empty / null clears entries.
     */
    public void update(@NotNull String uri, @Nullable List<Diagnostic> diagnostics) {
        String key = LspUriUtil.normalizeUri(uri);
        // Storing nothing instead of an empty list means readers see a missing entry and a cleared
        // file the same way, as an empty list.
        if (diagnostics == null || diagnostics.isEmpty()) {
            map.remove(key);
        } else {
            // Copied so that later changes to the caller's list do not alter the stored
            // diagnostics.
            map.put(key, new ArrayList<>(diagnostics));
        }
    }

    @NotNull
    public List<Diagnostic> getDiagnostics(@NotNull String normalizedUriKey) {
        // The key is normalized the same way as in update, so stored and looked-up keys agree.
        List<Diagnostic> list = map.get(LspUriUtil.normalizeUri(normalizedUriKey));
        return list != null ? Collections.unmodifiableList(list) : Collections.emptyList();
    }

    /**
     * Returns the latest diagnostics for a file by trying several URI key variants
     * tied to the same file.
     */
    @NotNull
    public List<Diagnostic> getDiagnosticsForVirtualFile(@NotNull VirtualFile virtualFile) {
        // Variants are tried in order, and the first non-empty list wins. Lists stored under other
        // variants are not merged.
        for (String key : LspUriUtil.normalizedFileUriLookupKeys(virtualFile)) {
            List<Diagnostic> diagnostics = getDiagnostics(key);
            if (!diagnostics.isEmpty()) {
                return diagnostics;
            }
        }
        return Collections.emptyList();
    }
}
