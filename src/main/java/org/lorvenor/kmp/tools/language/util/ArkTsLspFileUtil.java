package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.lorvenor.kmp.tools.language.lsp.filetype.EtsFileType;
import org.lorvenor.kmp.tools.language.lsp.filetype.TsFileType;
import org.jetbrains.annotations.NotNull;

/** ArkTS / TypeScript files eligible for LSP sync (whitelist of file types) and skip-diagnosis helpers. */
public final class ArkTsLspFileUtil {

    private ArkTsLspFileUtil() {}

    /** Extension-only check (may include excluded dirs — caller may still filter via project index). */
    public static boolean isArkTsExtension(@NotNull VirtualFile file) {
        String ext = file.getExtension();
        return "ets".equalsIgnoreCase(ext) || "ts".equalsIgnoreCase(ext);
    }

    /** Only files classified by this plugin's {@link EtsFileType} / {@link TsFileType}. */
    public static boolean isPluginManagedArkTsFileType(@NotNull VirtualFile file) {
        FileType ft = file.getFileType();
        return EtsFileType.INSTANCE.equals(ft) || TsFileType.INSTANCE.equals(ft);
    }

    /** Human-readable reason why {@link #shouldSyncToLsp} would return false. */
    @NotNull
    public static String skipReasonWhenNotSynced(@NotNull Project project, @NotNull VirtualFile file) {
        // Checks run in the same order as shouldSyncToLsp, so the first matching reason is the
        // branch that made sync return false.
        if (project.isDisposed()) {
            return "project disposed";
        }
        if (!file.isValid()) {
            return "file invalid";
        }
        if (isPluginManagedArkTsFileType(file)) {
            if (!ProjectFileIndex.getInstance(project).isInContent(file)) {
                return "ArkTS plugin file type but not under project content roots (excluded / detached)";
            }
            // Reached only when shouldSyncToLsp would have returned true for this file.
            return "(unexpected: plugin .ts/.ets in content should sync)";
        }
        String ext = file.getExtension();
        if (ext == null) {
            return "no file extension";
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so "TS" always becomes
        // "ts".
        String e = ext.toLowerCase(Locale.ROOT);
        if (!"ets".equals(e) && !"ts".equals(e)) {
            return "not .ts / .ets";
        }
        if (!ProjectFileIndex.getInstance(project).isInContent(file)) {
            // shouldSyncToLsp still syncs such a file through its base-path fallback, so this text
            // describes a synced case.
            if (isArkTsExtension(file) && isUnderProjectBasePath(project, file)) {
                return "not in indexed content roots, but under project base (fallback sync applies)";
            }
            return "not in project content (file outside module source roots / library / .gitignored content)";
        }
        String path = file.getPath();
        // Both separators are checked so the match holds whichever separator the path string uses.
        if (path.contains("/node_modules/") || path.contains("\\node_modules\\")) {
            return "path under node_modules";
        }
        return "unknown";
    }

    /**
     * True if the file path is under the project base path (the base path is symlink-resolved when possible).
     * Paths inside node_modules are never considered under the base path.
     */
    public static boolean isUnderProjectBasePath(@NotNull Project project, @NotNull VirtualFile file) {
        String base = project.getBasePath();
        if (base == null || base.isEmpty()) {
            return false;
        }
        String p = file.getPath();
        if (p.contains("/node_modules/") || p.contains("\\node_modules\\")) {
            return false;
        }
        try {
            // The file is compared against both the resolved and the unresolved base, so a project
            // opened through a symlink still matches. toRealPath throws IOException when the base
            // does not exist, which leads to the plain absolute-path attempt.
            Path basePath = Paths.get(base).toRealPath().normalize();
            Path filePath = Paths.get(p).toAbsolutePath().normalize();
            return filePath.startsWith(basePath)
                    || filePath.startsWith(Paths.get(base).toAbsolutePath().normalize());
        } catch (IOException | InvalidPathException ignored) {
            try {
                Path basePath = Paths.get(base).toAbsolutePath().normalize();
                Path filePath = Paths.get(p).toAbsolutePath().normalize();
                return filePath.startsWith(basePath);
            } catch (InvalidPathException ignored2) {
                // This is the last resort when the paths cannot be parsed. Appending "/" means
                // base "/p/app" matches "/p/app/x.ts" and "/p/app" but not "/p/apple/x.ts".
                String nb = base.replace('\\', '/');
                String np = p.replace('\\', '/');
                return np.startsWith(nb + "/") || np.equals(nb);
            }
        }
    }

    /**
     * A disposed project or an invalid file returns false before ProjectFileIndex is queried.
     * Files in project content always sync. Files outside it sync only when they are under the
     * base path and not in node_modules.
     */
    public static boolean shouldSyncToLsp(@NotNull Project project, @NotNull VirtualFile file) {
        if (project.isDisposed() || !file.isValid()) {
            return false;
        }
        if (isPluginManagedArkTsFileType(file)) {
            if (ProjectFileIndex.getInstance(project).isInContent(file)) {
                return true;
            }
            return isUnderProjectBasePath(project, file);
        }
        // A .ts/.ets file whose type is not one of the plugin's own is still accepted here by
        // extension alone.
        String ext = file.getExtension();
        if (ext == null) {
            return false;
        }
        String e = ext.toLowerCase(Locale.ROOT);
        if (!"ets".equals(e) && !"ts".equals(e)) {
            return false;
        }
        if (ProjectFileIndex.getInstance(project).isInContent(file)) {
            return true;
        }
        return isUnderProjectBasePath(project, file);
    }

    @NotNull
    public static String languageIdForFile(@NotNull VirtualFile file) {
        String ext = file.getExtension();
        if (ext != null && ext.equalsIgnoreCase("ets")) {
            return "ets";
        }
        return "typescript";
    }
}
