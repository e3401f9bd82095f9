/*
 * Resolves a dependency directory into a CrossDependency. It finds the oh-package.json5 for that
 * directory, reads its name and types fields into a ModuleInfo, and gathers the .cpp and .h files
 * under the module's scan directory along with the project's Kotlin files. It then fills in
 * function positions by running the dts, C++ init, C++ method, header and Kotlin parsers. Each
 * stage keeps its own per-project cache: module data is reused while the package file's FileInfo
 * is unchanged, position data while the scan directory's CrossFile is unchanged, and the final
 * result by dependency path.
 */
package org.lorvenor.kmp.tools.language.cross.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.lorvenor.kmp.tools.language.cross.cache.ItemCache;
import org.lorvenor.kmp.tools.language.cross.dto.importinfo.ModuleInfo;
import org.lorvenor.kmp.tools.language.cross.dto.parser.LinkData;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPositionLink;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossDependency;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossFile;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossFilePosition;
import org.lorvenor.kmp.tools.language.util.FileFindUtil;
import org.lorvenor.kmp.tools.language.util.FileInfoUtil;
import org.lorvenor.kmp.tools.language.util.FileWriteUtil;
import org.lorvenor.kmp.tools.language.util.JsonUtil;
import org.lorvenor.kmp.tools.language.util.dto.FileInfo;

public class DependencyParser {
    public static final String OH_PACKAGE_JSON5 = "oh-package.json5";

    /**
     * Final results keyed by project and dependency path; only non-null results are ever stored
     * here.
     */
    public static final ItemCache<CrossDependency> CACHE = new ItemCache<>();
    private static final Logger LOG = Logger.getInstance(DependencyParser.class);
    /**
     * Keyed by package file path, this holds the FileInfo seen when MODULE_DATA_CACHE was filled,
     * so a changed package file forces a reparse.
     */
    private static final ItemCache<FileInfo> MODULE_FILE_CACHE = new ItemCache<>();
    private static final ItemCache<ModuleInfo> MODULE_DATA_CACHE = new ItemCache<>();
    /**
     * Keyed by scan directory, this holds the file set from which DIR_POSITION_INFO_CACHE's
     * positions were computed.
     */
    private static final ItemCache<CrossFile> DIR_INFO_CACHE = new ItemCache<>();
    private static final ItemCache<CrossFilePosition> DIR_POSITION_INFO_CACHE = new ItemCache<>();

    /**
     * 解析依赖，结果按依赖路径缓存
     * @param dependencyPath 依赖路径
     */
    public static synchronized CrossDependency parse(Project project, String dependencyPath) {
        // Calls are serialized by synchronized. A hit returns the stored object as is, so later
        // edits to the module's files are not seen until invalidateCachesForProject removes the
        // entry.
        if (CACHE.containsKey(project, dependencyPath)) {
            return CACHE.get(project, dependencyPath);
        }

        ModuleInfo moduleInfo = getModuleInfo(project, dependencyPath);
        CrossDependency crossDependency = getCrossPathInfo(project, moduleInfo);
        // Null covers several cases: a missing or unreadable package file, an absent name or types
        // field, a missing dts file, or a scan tree without both .cpp and .h files. None of these
        // is cached, so the work repeats on every call.
        if (crossDependency == null) {
            return null;
        }

        fillPositionInfo(project, crossDependency);

        CACHE.set(project, dependencyPath, crossDependency);

        return crossDependency;
    }

    public static ModuleInfo getModuleInfo(Project project, String dir) {
        if (dir.isEmpty()) {
            return null;
        }
        String ohPackagePath = FileFindUtil.outerFind(dir, OH_PACKAGE_JSON5);
        if (ohPackagePath == null)
            return null;

        Path packageJson = Paths.get(ohPackagePath);
        if (!Files.isRegularFile(packageJson))
            return null;

        FileInfo fileInfo = FileInfoUtil.getFileInfo(ohPackagePath);
        // Reuse needs an earlier successful parse and an equal FileInfo; a failed parse leaves
        // both caches unset.
        if (MODULE_FILE_CACHE.containsKey(project, ohPackagePath) && MODULE_FILE_CACHE.get(project, ohPackagePath).equals(fileInfo)) {
            return MODULE_DATA_CACHE.get(project, ohPackagePath);
        }

        return parseAndCacheModuleInfo(project, dir, ohPackagePath, packageJson, fileInfo);
    }

    private static ModuleInfo parseAndCacheModuleInfo(Project project, String dir, String ohPackagePath,
                                                      Path packageJson, FileInfo fileInfo) {
        try {
            String raw = Files.readString(packageJson, StandardCharsets.UTF_8);
            JsonNode root = JsonUtil.parse(raw);
            if (root == null) {
                return null;
            }

            // asText(null) yields null for a missing field, so either absent field ends the parse
            // just below.
            String moduleName = root.path("name").asText(null);
            String dtsName = root.path("types").asText(null);

            if (moduleName == null || dtsName == null) {
                return null;
            }

            // Every occurrence of each piece is removed, for example "libentry.so" becomes
            // "entry".
            moduleName = moduleName
                    .replace("lib", "")
                    .replace(".so", "");

            // types is resolved against the package file's directory: /m/src/main/oh-package.json5
            // with "Index.d.ts" gives /m/src/main/Index.d.ts.
            Path dtsPath = Paths.get(packageJson.getParent().toAbsolutePath().toString(), dtsName);
            dtsName = dtsPath.toAbsolutePath().toString();
            if (!Files.exists(dtsPath))
                return null;

            // The third argument is the directory three levels above the package file; for
            // /m/src/main/oh-package.json5 that is /m.
            ModuleInfo moduleInfo = new ModuleInfo(packageJson.toString(),
                    dir,
                    packageJson.getParent().getParent().getParent().toString(),
                    moduleName, dtsName);

            // Update caches
            MODULE_FILE_CACHE.set(project, ohPackagePath, fileInfo);
            MODULE_DATA_CACHE.set(project, ohPackagePath, moduleInfo);
            return moduleInfo;
        } catch (IOException e) {
            // String.valueOf keeps a null exception message from breaking the log call.
            LOG.info(String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * 获取跨语言文件
     */
    public static CrossDependency getCrossPathInfo(Project project, ModuleInfo moduleInfo) {
        // parse passes getModuleInfo's result straight in, so null arrives here whenever module
        // lookup failed.
        if (moduleInfo == null) {
            return null;
        }
        List<FileInfo> cppFiles = new ArrayList<>();
        List<FileInfo> headerFiles = new ArrayList<>();
        Path crossRoot = Paths.get(moduleInfo.scanDir);
        // Every file under the scan root whose trimmed name ends in .cpp or .h is taken; names
        // such as .hpp or .cc are not.
        FileFindUtil.traverse(crossRoot, p -> {
            String name = p.getFileName().toString().trim();
            if (name.endsWith(".cpp")) {
                cppFiles.add(FileInfoUtil.getFileInfo(p));
            } else if (name.endsWith(".h")) {
                headerFiles.add(FileInfoUtil.getFileInfo(p));
            }
        });
        // Kotlin files come from the project-wide list, not the scan root, and are fetched even
        // when the check below then returns null.
        List<FileInfo> kotlinFiles = KotlinParser.getFiles(project);
        // At least one .cpp and one .h file are both required.
        if (cppFiles.isEmpty() || headerFiles.isEmpty()) {
            return null;
        }
        // The dts list holds exactly the one file named by the types field.
        List<FileInfo> dtsFiles = List.of(FileInfoUtil.getFileInfo(Paths.get(moduleInfo.dtsName)));

        return new CrossDependency(moduleInfo, dtsFiles, cppFiles, headerFiles, kotlinFiles);
    }

    /**
     * 获取位置信息
     */
    public static void fillPositionInfo(Project project, CrossDependency crossDependency) {
        CrossFile crossFileCache = DIR_INFO_CACHE.get(project, crossDependency.moduleInfo.scanDir);
        // Cached positions are reused only when the newly collected file set equals the one they
        // were built from.
        if (crossFileCache != null && crossFileCache.equals(crossDependency.file)) {
            crossDependency.setPosition(DIR_POSITION_INFO_CACHE.get(project, crossDependency.moduleInfo.scanDir));
            FileWriteUtil.log("scanDirInfo cache ");
        } else {
            // When validate fails nothing is parsed, yet the current file set and whatever
            // getPosition then returns are still cached under the scan directory.
            if (crossDependency.file.validate()) {
                fillScanDirPositionInfo(project, crossDependency);
            }
            DIR_INFO_CACHE.set(project, crossDependency.moduleInfo.scanDir, crossDependency.file);
            DIR_POSITION_INFO_CACHE.set(project, crossDependency.moduleInfo.scanDir, crossDependency.getPosition());
            FileWriteUtil.log("existImportChange: fillPositionInfo");
        }
    }

    /**
     * Each parser keeps per-file results while a file's FileInfo is unchanged, so a rerun reuses
     * them; the module's stripped libName is handed to the C++ init parser.
     */
    public static void fillScanDirPositionInfo(Project project, CrossDependency importScanDirInfo) {
        List<CrossPosition> dtsFunctions = new ArrayList<>();
        List<LinkData> linkData = new ArrayList<>();
        List<CrossPositionLink> linkFunctions = new ArrayList<>();
        List<CrossPosition> headerFunctions = new ArrayList<>();
        List<CrossPositionLink> kotlinFunctions = new ArrayList<>();

        // dts
        for (FileInfo dtsFile : importScanDirInfo.file.dts) {
            dtsFunctions.addAll(DtsParser.getFunctions(dtsFile));
        }

        // cpp init map
        for (FileInfo cppFile : importScanDirInfo.file.cpp) {
            linkData.addAll(CppInitParser.getMap(cppFile, importScanDirInfo.moduleInfo.libName));
        }

        // cpp method links
        for (FileInfo cppFile : importScanDirInfo.file.cpp) {
            linkFunctions.addAll(CppMethodParser.getLinks(cppFile));
        }

        // header
        for (FileInfo headerFile : importScanDirInfo.file.header) {
            headerFunctions.addAll(HeaderParser.getFunctions(headerFile));
        }

        // kotlin
        for (FileInfo kotlinFile : importScanDirInfo.file.kotlin) {
            kotlinFunctions.addAll(KotlinParser.getLinks(project, kotlinFile));
        }

        importScanDirInfo.setPosition(new CrossFilePosition(
                importScanDirInfo.moduleInfo.scanDir,
                dtsFunctions,
                linkData,
                linkFunctions,
                headerFunctions,
                kotlinFunctions
        ));
    }

    public static void invalidateCachesForProject(Project project) {
        // Only the five caches here are cleared; the per-file caches of DtsParser, HeaderParser
        // and KotlinParser, including its file list, stay as they are.
        if (project == null) return;
        DependencyParser.CACHE.remove(project);
        DependencyParser.MODULE_FILE_CACHE.remove(project);
        DependencyParser.MODULE_DATA_CACHE.remove(project);
        DependencyParser.DIR_INFO_CACHE.remove(project);
        DependencyParser.DIR_POSITION_INFO_CACHE.remove(project);
    }
}
