/*
 * Finds the directories that Kotlin and OHOS scanning start from in a project, and tests whether a
 * path lies in an OHOS source-set directory. Kotlin roots come from the first non-empty of three
 * sources: the directories FileFindUtil returns for the source-set names, then src under the
 * fallback modules, then the OHOS roots. The result is cached per project until cleared or the
 * project is disposed. OHOS roots merge the paths reported by OhosProjectPath and use its default
 * only when it reports none.
 */
package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath;

public class ProjectUtil {
    /** 根目录下未找到源集名目录时的后备路径（均为模块根下 {@code src}）。*/
    private static final List<String> KOTLIN_MODULE_FALLBACKS = List.of("composeApp", "shared");
    /**
     * 模块内源集目录名：**ohosMain**、**ohosArm64Main**、**ohosX64Main**、**nativeMain**。
     * 按路径段严格匹配，**不会**扫未列出的目录（如 {@code androidMain}）。
     */
    public static final List<String> KOTLIN_SOURCE_SET_DIRS = List.of(
            "ohosMain", "ohosArm64Main", "ohosX64Main", "nativeMain");

    /**
     * Set form of the same names, passed to the directory search.
     */
    private static final Set<String> KOTLIN_SOURCE_SET_DIR_SET = Set.copyOf(KOTLIN_SOURCE_SET_DIRS);

    /**
     * Keyed by Project; each value is an unmodifiable list shared by all callers.
     */
    private static final ConcurrentHashMap<Project, List<String>> KOTLIN_SCAN_ROOTS_CACHE = new ConcurrentHashMap<>();

    public static String getProjectPath(Project project) {
        // Null for a null project; a null base path is turned into an empty list by
        // computeKotlinScanRoots.
        return project == null ? null : project.getBasePath();
    }

    public static List<String> getOhosScanRoots(Project project) {
        if (project == null) {
            return List.of();
        }
        // The LinkedHashSet drops a primary path that also appears in the path list while keeping
        // discovery order.
        Set<String> roots = new LinkedHashSet<>();
        for (Path path : OhosProjectPath.INSTANCE.getOhosProjectPaths(project)) {
            roots.add(path.toString());
        }
        Path ohosPath = OhosProjectPath.INSTANCE.getOhosProjectPath(project);
        if (ohosPath != null) {
            roots.add(ohosPath.toString());
        }
        // The default path is consulted only when neither source produced a root.
        if (roots.isEmpty()) {
            Path fallback = OhosProjectPath.INSTANCE.getDefaultOhosPath(project);
            if (fallback != null) {
                roots.add(fallback.toString());
            }
        }
        return new ArrayList<>(roots);
    }

    public static List<String> getKotlinScanRoots(Project project) {
        // Disposed projects are answered with an empty list without touching the cache.
        if (project == null || project.isDisposed()) {
            return List.of();
        }
        return KOTLIN_SCAN_ROOTS_CACHE.computeIfAbsent(project, p -> {
            // The disposer is registered only when an entry is first computed, so disposing the
            // project removes its entry and the map stops holding the project.
            Disposer.register(p, () -> KOTLIN_SCAN_ROOTS_CACHE.remove(p));
            return computeKotlinScanRoots(p);
        });
    }

    /**
     * 清除指定 Project 的扫描根缓存。
     */
    public static void clearKotlinScanRootsCache(Project project) {
        if (project != null) {
            // The next getKotlinScanRoots call recomputes the roots and registers a new disposer.
            KOTLIN_SCAN_ROOTS_CACHE.remove(project);
        }
    }

    /**
     * 源文件是否位于某个 OHOS 约定的源集目录（{@link #KOTLIN_SOURCE_SET_DIRS}）之下。
     */
    public static boolean isLikelyOhosKotlinPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        for (String sourceSet : KOTLIN_SOURCE_SET_DIRS) {
            if (containsPathSegment(path, sourceSet)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> computeKotlinScanRoots(Project project) {
        String basePath = getProjectPath(project);
        if (basePath == null) {
            return List.of();
        }
        Set<String> roots = new LinkedHashSet<>(
                FileFindUtil.findDirectoriesNamed(basePath, KOTLIN_SOURCE_SET_DIR_SET));
        // A fallback module counts only if its src directory exists, e.g. <base>/composeApp/src.
        if (roots.isEmpty()) {
            for (String module : KOTLIN_MODULE_FALLBACKS) {
                Path moduleSrc = Paths.get(basePath, module, "src");
                if (Files.isDirectory(moduleSrc)) {
                    roots.add(moduleSrc.toString());
                }
            }
        }
        if (roots.isEmpty()) {
            roots.addAll(getOhosScanRoots(project));
        }
        // List.copyOf gives an unmodifiable list, which matters because the cached value is handed
        // to every caller.
        return List.copyOf(roots);
    }

    private static boolean containsPathSegment(String path, String segment) {
        // The loop bound stops the search once the remaining text is shorter than the segment.
        for (int from = 0; from <= path.length() - segment.length(); ) {
            int idx = path.indexOf(segment, from);
            if (idx < 0) {
                return false;
            }
            // A match counts only when each side touches the path start or end or a / or \
            // separator. Example: for /p/ohosMainX/ohosMain/a.kt and ohosMain, the hit at index 3
            // fails on the following X. The search resumes at 4, and the hit at 13 sits between
            // slashes, so the result is true.
            boolean leftOk = idx == 0 || path.charAt(idx - 1) == '/' || path.charAt(idx - 1) == '\\';
            int after = idx + segment.length();
            boolean rightOk = after == path.length() || path.charAt(after) == '/' || path.charAt(after) == '\\';
            if (leftOk && rightOk) {
                return true;
            }
            // Advancing by one also finds overlapping candidates.
            from = idx + 1;
        }
        return false;
    }
}
