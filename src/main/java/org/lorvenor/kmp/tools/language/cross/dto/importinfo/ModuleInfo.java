/*
 * Immutable description of a resolved package: the path and directory of its package, the
 * directory to scan, and the library and declaration file names. CrossDependency reads scanDir
 * from it to root the CrossFile it builds.
 */
package org.lorvenor.kmp.tools.language.cross.dto.importinfo;

public class ModuleInfo {

    public final String packagePath;
    public final String packageDir;

    public final String scanDir;
    public final String libName;
    public final String dtsName;

    public ModuleInfo(String packagePath, String packageDir, String scanDir, String libName, String dtsName) {
        this.packagePath = packagePath;
        this.packageDir = packageDir;
        this.scanDir = scanDir;
        this.libName = libName;
        this.dtsName = dtsName;
    }

    @Override
    public String toString() {
        // Prints every field on its own line inside braces, in declaration order.
        return "{\n" +
                "  packagePath: " + packagePath + "\n" +
                "  packageDir: " + packageDir + ",\n" +
                "  scanDir: " + scanDir + ",\n" +
                "  libName: " + libName + ",\n" +
                "  dtsName: " + dtsName + "\n" +
                "}";
    }

}
