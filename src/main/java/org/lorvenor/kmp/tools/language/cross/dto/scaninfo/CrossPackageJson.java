/*
 * Summarizes one package manifest: its path, the declared dependencies mapped from module name to
 * version, and for module names the resolved CrossDependency. Both maps are stored as passed.
 */
package org.lorvenor.kmp.tools.language.cross.dto.scaninfo;

import java.util.Map;

public class CrossPackageJson {

    public final String packageJsonPath;

    public final Map<String, String> dependencyMap; // {moduleName: version}
    public final Map<String, CrossDependency> dependencyDetail; // {moduleName: dependency}

    public CrossPackageJson(String packageJsonPath, Map<String, String> dependencyMap, Map<String, CrossDependency> dependencyDetail) {
        this.packageJsonPath = packageJsonPath;
        this.dependencyMap = dependencyMap;
        this.dependencyDetail = dependencyDetail;
    }

    @Override
    public String toString() {
        // The manifest path is left out of the printed form.
        return "{\n" +
                "  dependencyMap: " + dependencyMap + "\n" +
                "  dependencyDetail: " + dependencyDetail + "\n" +
                "}";
    }
}
