/*
 * Matches a file's import statements against the dependencies declared in an oh-package.json5.
 * PackageJsonParser supplies a specifier-to-path map and a path-to-CrossDependency map, and an
 * import is kept only when both lookups succeed. Each result pairs the ImportInfo with its
 * CrossDependency, in the order of the input list.
 */
package org.lorvenor.kmp.tools.language.cross.parser;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lorvenor.kmp.tools.language.cross.dto.importinfo.ImportInfo;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossDependency;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossImport;
import org.lorvenor.kmp.tools.language.cross.dto.scaninfo.CrossPackageJson;

public class ImportParser {
    /**
     * 解析 import 语句，匹配已声明的依赖
     * @return CrossImport 列表
     */
    public static synchronized List<CrossImport> parse(Project project, String ohPackageJsonPath, List<ImportInfo> importInfos) {
        CrossPackageJson crossPackageJson = PackageJsonParser.parse(project, ohPackageJsonPath);
        Map<String, String> dependencyMap = crossPackageJson.dependencyMap;
        Map<String, CrossDependency> dependencyDetail = crossPackageJson.dependencyDetail;

        List<CrossImport> result = new ArrayList<>();
        for (ImportInfo importInfo : importInfos) {
            String specifier = importInfo.specifier;
            // Imports whose specifier is not declared are skipped without notice.
            if (!dependencyMap.containsKey(specifier))
                continue;

            String dependencyPath = dependencyMap.get(specifier);
            // A declared path with no entry in the detail map is skipped as well.
            if (!dependencyDetail.containsKey(dependencyPath))
                continue;

            // Repeated imports of one specifier yield repeated entries that share one
            // CrossDependency.
            result.add(new CrossImport(importInfo, dependencyDetail.get(dependencyPath)));
        }

        return result;
    }
}
