/*
 * Turns an oh-package JSON file into a CrossPackageJson. It reads the dependencies object, keeps
 * only entries whose value is a "file:" path that resolves to an existing directory, and hands
 * each such directory to DependencyParser. parse is the entry point and caches the finished result
 * per project and path with no freshness check. getDependencyMap keeps its own pair of caches
 * keyed the same way and reuses its map only while the file's FileInfo still matches. Both public
 * methods are synchronized on the class, so the shared caches are updated one call at a time.
 */
package org.lorvenor.kmp.tools.language.cross.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.lorvenor.kmp.tools.language.cross.cache.ItemCache;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossDependency;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossPackageJson;
import org.lorvenor.kmp.tools.language.util.FileInfoUtil;
import org.lorvenor.kmp.tools.language.util.JsonUtil;
import org.lorvenor.kmp.tools.language.util.dto.FileInfo;

public class PackageJsonParser {
    public static final String FILE_PREFIX = "file:";
    /**
     * Holds finished results; once a path is stored here, parse returns it even if the file later
     * changes.
     */
    public static final ItemCache<CrossPackageJson> CACHE = new ItemCache<>();
    private static final Logger LOG = Logger.getInstance(PackageJsonParser.class);
    /**
     * This cache records the FileInfo seen when a map was built, and DEPENDENCY_DATA_CACHE holds
     * the map itself; getDependencyMap uses the stored map only when the stored FileInfo equals
     * the current one.
     */
    private static final ItemCache<FileInfo> DEPENDENCY_FILE_CACHE = new ItemCache<>();
    private static final ItemCache<Map<String, String>> DEPENDENCY_DATA_CACHE = new ItemCache<>();


    public static synchronized CrossPackageJson parse(Project project, String ohPackageJsonPath) {
        // 检查缓存
        if (CACHE.containsKey(project, ohPackageJsonPath)) {
            return CACHE.get(project, ohPackageJsonPath);
        }

        // 解析文件依赖
        Map<String, String> dependencyMap = getDependencyMap(project, ohPackageJsonPath);
        Map<String, CrossDependency> dependencyDetail = new HashMap<>();
        // The detail map is keyed by resolved directory, not by dependency name, so two names
        // pointing to one directory share an entry; a dependency for which DependencyParser
        // returns null is left out of the detail but stays in dependencyMap.
        for (String dependencyKey : dependencyMap.keySet()) {
            String dependencyPath = dependencyMap.get(dependencyKey);
            // 解析依赖
            CrossDependency crossDependency = DependencyParser.parse(project, dependencyPath);
            if (crossDependency != null) {
                dependencyDetail.put(dependencyPath, crossDependency);
            }
        }
        CrossPackageJson result = new CrossPackageJson(ohPackageJsonPath, dependencyMap, dependencyDetail);
        CACHE.set(project, ohPackageJsonPath, result);
        return result;
    }

    public static synchronized Map<String, String> getDependencyMap(Project project, String ohPackageJsonPath) {
        final Map<String, String> dependencyMap = new HashMap<>();

        final Path packageJson = Path.of(ohPackageJsonPath);
        // A missing path or a directory yields an empty map and nothing is cached.
        if (!Files.isRegularFile(packageJson)) {
            return dependencyMap;
        }

        FileInfo fileInfo = FileInfoUtil.getFileInfo(ohPackageJsonPath);
        // A FileInfo that no longer equals the stored one causes the file to be read again.
        if (DEPENDENCY_FILE_CACHE.containsKey(project, ohPackageJsonPath) &&
            DEPENDENCY_FILE_CACHE.get(project, ohPackageJsonPath).equals(fileInfo)) {
            return DEPENDENCY_DATA_CACHE.get(project, ohPackageJsonPath);
        }

        try {
            String ohPackageJson = Files.readString(packageJson, StandardCharsets.UTF_8);
            JsonNode root = JsonUtil.parse(ohPackageJson);
            // Unparseable JSON (a null root) gives an empty map and leaves the caches untouched.
            if (root == null) {
                return dependencyMap;
            }

            JsonNode dependencies = root.get("dependencies");
            if (dependencies != null && dependencies.isObject()) {
                final Path baseDir = packageJson.getParent();
                final FileDependencyContext depCtx = new FileDependencyContext(project, ohPackageJsonPath, fileInfo,
                        dependencyMap, baseDir);
                dependencies.fields().forEachRemaining(entry -> putFileDependencyIfPresent(depCtx, entry));
            }
        } catch (IOException e) {
            // Read failures are logged, and whatever was collected so far is returned.
            LOG.info(String.valueOf(e.getMessage()));
        }
        return dependencyMap;
    }

    /** Bundles parse state for {@link #putFileDependencyIfPresent}. */
    private static final class FileDependencyContext {
        private final Project project;
        private final String ohPackageJsonPath;
        private final FileInfo fileInfo;
        private final Map<String, String> dependencyMap;
        private final Path baseDir;

        private FileDependencyContext(
                final Project project,
                final String ohPackageJsonPath,
                final FileInfo fileInfo,
                final Map<String, String> dependencyMap,
                final Path baseDir) {
            this.project = project;
            this.ohPackageJsonPath = ohPackageJsonPath;
            this.fileInfo = fileInfo;
            this.dependencyMap = dependencyMap;
            this.baseDir = baseDir;
        }
    }

    /**
     * Example: in /p/entry/oh-package.json5, "lib": "file:../lib" resolves against /p/entry to
     * /p/lib and is stored under "lib" if that directory exists; version strings such as "^1.0.0"
     * and non-text values are skipped.
     */
    private static void putFileDependencyIfPresent(final FileDependencyContext ctx, final Map.Entry<String, JsonNode> entry) {
        String key = entry.getKey().trim();
        JsonNode valueNode = entry.getValue();
        if (key.isEmpty() || valueNode == null || !valueNode.isTextual()) {
            return;
        }
        String value = valueNode.asText();
        if (value == null || !value.startsWith(FILE_PREFIX)) {
            return;
        }
        String rel = value.substring(FILE_PREFIX.length()).trim();
        if (rel.isEmpty()) {
            return;
        }
        Path resolved = ctx.baseDir.resolve(rel).normalize().toAbsolutePath();
        // 指向依赖模块的目录
        Path dir = Files.isDirectory(resolved) ? resolved : null;
        if (dir != null && Files.exists(dir)) {
            ctx.dependencyMap.put(key, dir.toString());
        }
        // Both caches store the same map object being filled, so after the loop they hold the
        // complete map. Caching happens only once some entry reaches this point, meaning it has a
        // non-blank name and a non-blank "file:" path. A file with no such entry is re-read on
        // every call.
        DEPENDENCY_FILE_CACHE.set(ctx.project, ctx.ohPackageJsonPath, ctx.fileInfo);
        DEPENDENCY_DATA_CACHE.set(ctx.project, ctx.ohPackageJsonPath, ctx.dependencyMap);
    }
}
