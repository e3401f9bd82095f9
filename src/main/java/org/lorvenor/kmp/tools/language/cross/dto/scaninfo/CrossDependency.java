/*
 * Binds a ModuleInfo to the files found for it, wrapped in a CrossFile rooted at
 * moduleInfo.scanDir, and optionally to the positions parsed from them. The position starts null
 * and changes only through setPosition, so callers must check getPosition for null before use.
 */
package org.lorvenor.kmp.tools.language.cross.dto.scaninfo;

import java.util.List;

import org.lorvenor.kmp.tools.language.cross.dto.importinfo.ModuleInfo;
import org.lorvenor.kmp.tools.language.util.dto.FileInfo;
import org.jetbrains.annotations.Nullable;

public class CrossDependency {

    public final ModuleInfo moduleInfo;

    public final CrossFile file;

    /**
     * The only mutable field; null until setPosition is called with a value.
     */
    @Nullable
    private CrossFilePosition position;

    public CrossDependency(
            ModuleInfo moduleInfo,
            List<FileInfo> dtsFiles,
            List<FileInfo> linkFiles,
            List<FileInfo> headerFiles,
            List<FileInfo> kotlinFiles
    ) {
        this.moduleInfo = moduleInfo;
        // The link files become CrossFile's cpp list; moduleInfo must be non-null or this line
        // throws.
        this.file = new CrossFile(moduleInfo.scanDir, dtsFiles, linkFiles, headerFiles, kotlinFiles);
    }

    @Nullable
    public CrossFilePosition getPosition() {
        return position;
    }

    public void setPosition(@Nullable CrossFilePosition position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "{\n" +
                "  moduleInfo: " + moduleInfo + "\n" +
                "  file: " + file + ",\n" +
                "  position: " + position + "\n" +
                "}";
    }

}
