/*
 * Resolves, for a source file, links from the dts functions it imports to their C++ definitions,
 * and from C++ and header positions to Kotlin definitions. The results are cached in static caches
 * keyed by project and path. getDefPositionInFile takes a per-project lock, parses the file's
 * imports and reads each dependency's scanned positions. It joins those positions by name through
 * several lookup maps and writes the links into LINK_CACHE. Entries stay until they are replaced
 * or the project is disposed. checkImportChanged separately records a hash of each file's imports.
 */
package org.lorvenor.kmp.tools.language.cross;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.lorvenor.kmp.tools.language.cross.cache.ItemCache;
import org.lorvenor.kmp.tools.language.cross.cache.ListCache;
import org.lorvenor.kmp.tools.language.cross.dto.importinfo.ImportInfo;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPositionLink;
import org.lorvenor.kmp.tools.language.cross.dto.position.DefinitionPositionLink;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossFilePosition;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossImport;
import org.lorvenor.kmp.tools.language.cross.parser.ArktsParser;
import org.lorvenor.kmp.tools.language.cross.parser.ImportParser;
import org.lorvenor.kmp.tools.language.psi.PsiUtil;
import org.lorvenor.kmp.tools.language.util.FileFindUtil;
import org.lorvenor.kmp.tools.language.util.FileWriteUtil;
import org.lorvenor.kmp.tools.language.util.ProjectUtil;

public class CrossService {
    /**
     * Holds each source file's import links under its own key, plus C++ and header links to Kotlin
     * under those files' URIs.
     */
    public static final ListCache<DefinitionPositionLink> LINK_CACHE = new ListCache<>();
    /**
     * Built without timing arguments, so no write times are kept and entries stay until removed.
     */
    private static final ItemCache<Integer> IMPORT_CACHE = new ItemCache<>();
    /**
     * One monitor object per project, so work on different projects does not block each other.
     */
    private static final ConcurrentHashMap<Project, Object> PROJECT_LOCKS = new ConcurrentHashMap<>();

    private static Object lockFor(Project project) {
        // Null or disposed projects share the class-level monitor and get no disposer, so
        // PROJECT_LOCKS gains no entry for them.
        if (project == null || project.isDisposed()) {
            return CrossService.class;
        }

        // One lock per project; its caches are dropped when the project is disposed.
        return PROJECT_LOCKS.computeIfAbsent(project, p -> {
            Object lock = new Object();
            // computeIfAbsent runs this lambda once per project, so cleanup is registered once;
            // the recheck covers disposal that races with the first call.
            if (!p.isDisposed()) {
                // On disposal, drops the lock and every cache entry whose key starts with this
                // project's string.
                Disposer.register(p, () -> {
                    PROJECT_LOCKS.remove(p);
                    ProjectUtil.clearKotlinScanRootsCache(p);
                    LINK_CACHE.remove(p);
                    IMPORT_CACHE.remove(p);
                });
            }
            return lock;
        });
    }

    public static List<DefinitionPositionLink> getDefPositionInFile(Project project, String path) {
        // The caches are plain HashMaps, so each project's getDefPositionInFile calls are
        // serialized on this monitor.
        synchronized (lockFor(project)) {
            return getDefPositionInFileUnderLock(project, path);
        }
    }

    private static List<DefinitionPositionLink> getDefPositionInFileUnderLock(Project project, String path) {
        if (path == null || path.isEmpty()) {
            return List.of();
        }
        // C++ files are never parsed here; they only get links merged in by an earlier pass over a
        // file that imports them, and are empty otherwise.
        if (PsiUtil.isCppElement(path)) {
            if (LINK_CACHE.containsKey(project, path)) {
                return LINK_CACHE.get(project, path);
            }
            return List.of();
        }
        // When outerFind returns null the file gets no links; otherwise the result is passed on to
        // ImportParser.
        String pkg = FileFindUtil.outerFind(path, "oh-package.json5");
        if (pkg == null) return List.of();

        List<ImportInfo> importInfos = ArktsParser.getOriginImportInfos(project, path);

        if (importInfos.isEmpty()) {
            return List.of();
        }
        // The cache is checked after parsing, so a file whose imports are now empty returns empty
        // even if old links are cached. A file whose pass produced no links has no key and is
        // recomputed on every call.
        if (LINK_CACHE.containsKey(project, path)) {
            return LINK_CACHE.get(project, path);
        }

        List<CrossImport> crossImports = ImportParser.parse(project, pkg, importInfos);

        for (CrossImport crossImport : crossImports) {
            processCrossImportForDefinitions(project, path, crossImport);
        }


        // Reads back what the passes appended; with no links this is the shared empty list and
        // nothing is stored.
        List<DefinitionPositionLink> result = LINK_CACHE.get(project, path);
        FileWriteUtil.log("getDefPositionInFile(" + path + "): " + result.size());
        return result;
    }

    private static void processCrossImportForDefinitions(Project project, String path, CrossImport crossImport) {
        FileWriteUtil.log("existImportChange3-1: " + crossImport.importInfo.names + "," + crossImport.dependency.moduleInfo.scanDir);
        CrossFilePosition position = crossImport.dependency.getPosition();
        // A dependency whose positions fail validation adds no links.
        if (!position.validate()) {
            return;
        }

        // Each map indexes one kind of scanned position by name, and the first entry wins on a
        // duplicate name; linkFunctionMap keys each C++ src/dst pair by its src name.
        Map<String, CrossPosition> dtsFunctionMap = position.dts.stream()
                .collect(Collectors.toMap(
                        pos -> pos.str,
                        Function.identity(),
                        (existing, replacement) -> existing));

        Map<String, CrossPositionLink> linkFunctionMap = position.cpp.stream()
                .collect(Collectors.toMap(
                        link -> link.src.str,
                        Function.identity(),
                        (existing, replacement) -> existing));

        // The dts-name to C++-name export table is read from the first cppLink entry only.
        Map<String, String> exportMethods = position.cppLink.get(0).exportMethods;

        Map<String, CrossPosition> headerFunctionMap = position.header.stream()
                .collect(Collectors.toMap(
                        pos -> pos.str,
                        Function.identity(),
                        (existing, replacement) -> existing));

        // Keyed by the src name but storing dst, so one lookup goes straight to the Kotlin
        // position.
        Map<String, CrossPosition> kotlinFunctionMap = position.kotlin.stream()
                .collect(Collectors.toMap(
                        pos -> pos.src.str,
                        pos -> pos.dst,
                        (existing, replacement) -> existing));

        // Kept apart because these entries are keyed by other files' URIs and replace what
        // LINK_CACHE holds for them instead of appending.
        ListCache<DefinitionPositionLink> linkCacheForCpp = new ListCache<>();
        addExportMethodDefinitionLinks(project, path, crossImport,
                new ExportDefinitionBundle(
                        dtsFunctionMap, linkFunctionMap, headerFunctionMap, kotlinFunctionMap,
                        exportMethods, linkCacheForCpp));
        mergeCppLinkCacheEntries(linkCacheForCpp);
    }

    /**
     * Carries the lookup maps and the side cache, so addExportMethodDefinitionLinks takes one
     * argument instead of six.
     */
    private static final class ExportDefinitionBundle {
        private final Map<String, CrossPosition> dtsFunctionMap;
        private final Map<String, CrossPositionLink> linkFunctionMap;
        private final Map<String, CrossPosition> headerFunctionMap;
        private final Map<String, CrossPosition> kotlinFunctionMap;
        private final Map<String, String> exportMethods;
        private final ListCache<DefinitionPositionLink> linkCacheForCpp;

        private ExportDefinitionBundle(Map<String, CrossPosition> dtsFunctionMap,
                                       Map<String, CrossPositionLink> linkFunctionMap,
                                       Map<String, CrossPosition> headerFunctionMap,
                                       Map<String, CrossPosition> kotlinFunctionMap,
                                       Map<String, String> exportMethods,
                                       ListCache<DefinitionPositionLink> linkCacheForCpp) {
            this.dtsFunctionMap = dtsFunctionMap;
            this.linkFunctionMap = linkFunctionMap;
            this.headerFunctionMap = headerFunctionMap;
            this.kotlinFunctionMap = kotlinFunctionMap;
            this.exportMethods = exportMethods;
            this.linkCacheForCpp = linkCacheForCpp;
        }
    }

    private static void addExportMethodDefinitionLinks(Project project, String path, CrossImport crossImport,
                                                       ExportDefinitionBundle bundle) {
        Set<String> exportMethodDtsNames = bundle.exportMethods.keySet();
        for (String exportMethodDtsName : exportMethodDtsNames) {
            String exportMethodCppName = bundle.exportMethods.get(exportMethodDtsName);

            // Example: with exportMethods {add -> Add}, a link is built only if dts has add and
            // linkFunctionMap has Add; otherwise the pair is skipped silently.
            if (!bundle.dtsFunctionMap.containsKey(exportMethodDtsName) || !bundle.linkFunctionMap.containsKey(exportMethodCppName)) {
                continue;
            }
            CrossPosition cppPos = bundle.linkFunctionMap.get(exportMethodCppName).src;
            CrossPosition kotIndirectPos = bundle.linkFunctionMap.get(exportMethodCppName).dst;
            // Kotlin links are made only when the C++ dst name is in both the header and Kotlin
            // maps; the dts-to-C++ link below is added either way.
            if (bundle.headerFunctionMap.containsKey(kotIndirectPos.str) && bundle.kotlinFunctionMap.containsKey(kotIndirectPos.str)) {
                CrossPosition kotlinPos = bundle.kotlinFunctionMap.get(kotIndirectPos.str);
                CrossPosition headerPos = bundle.headerFunctionMap.get(kotIndirectPos.str);
                // Two entries, one under the C++ dst position's URI and one under the header's
                // URI, each pointing at the Kotlin position and carrying no import names.
                bundle.linkCacheForCpp.add(project, kotIndirectPos.uri, new DefinitionPositionLink(null, kotIndirectPos, kotlinPos));
                bundle.linkCacheForCpp.add(project, headerPos.uri, new DefinitionPositionLink(null, headerPos, kotlinPos));
            }

            // Appends to the source file's list; this runs only when that key was absent, so a
            // cached file gets no duplicates.
            LINK_CACHE.add(project, path, new DefinitionPositionLink(
                    crossImport.importInfo.names,
                    bundle.dtsFunctionMap.get(exportMethodDtsName),
                    cppPos
            ));
        }
    }

    private static void mergeCppLinkCacheEntries(ListCache<DefinitionPositionLink> linkCacheForCpp) {
        // Keys are already full project-plus-path keys, and each one replaces the whole list, so
        // the last import that writes a URI wins.
        for (String key : linkCacheForCpp.keySet()) {
            LINK_CACHE.remove(key);
            LINK_CACHE.set(key, linkCacheForCpp.get(key));
        }
    }

    /**
     * Returns true and stores the new hash when the file's import set differs from the last one
     * recorded; this runs without the project lock.
     */
    public static boolean checkImportChanged(Project project, String path, List<CrossImport> crossPathInfos) {
        Integer importHashCache = IMPORT_CACHE.get(project, path);
        // A missing hash counts as 0, so the first call reports a change unless the new hash is
        // itself 0.
        importHashCache = importHashCache == null ? 0 : importHashCache;

        // Example: {b, a} from x and {c} from y give sorted names plus specifier, abx and cy, and
        // the sorted set joins to abxcy, so neither the order of imports nor the order of names
        // changes the hash, and identical imports collapse.
        Set<String> importNamesSet = crossPathInfos.stream()
                .map(e -> {
                            String names = String.join("", e.importInfo.names.stream()
                                    .map(String::toString)
                                    .collect(Collectors.toCollection(TreeSet::new)));
                            return names + e.importInfo.specifier;
                        }
                )
                .collect(Collectors.toCollection(TreeSet::new));
        int importHash = String.join("", importNamesSet).hashCode();
        FileWriteUtil.log("existImportChange2-1: " + importHashCache + ", " + importHash);
        // The Integer unboxes against the int, so values are compared, not references.
        if (importHashCache != importHash) {
            FileWriteUtil.log("existImportChange2-2: " + importHashCache + ", " + importHash);
            IMPORT_CACHE.set(project, path, importHash);
            return true;
        }
        return false;
    }

}
