/*
 * Pairs one import's details with the dependency it resolved to, so code holding an import can
 * reach that module's files and parsed positions.
 */
package org.lorvenor.kmp.tools.language.cross.dto.scaninfo;

import org.lorvenor.kmp.tools.language.cross.dto.importinfo.ImportInfo;

public class CrossImport {

    public final ImportInfo importInfo;

    public final CrossDependency dependency;

    public CrossImport(ImportInfo importInfo, CrossDependency dependency) {
        this.importInfo = importInfo;
        this.dependency = dependency;
    }

    @Override
    public String toString() {
        return "{\n" +
                "  importInfo: " + importInfo + ",\n" +
                "  dependency: " + dependency + "\n" +
                "}";
    }

}
