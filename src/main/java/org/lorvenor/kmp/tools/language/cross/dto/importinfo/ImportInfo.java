/*
 * Records one import: the imported names, the specifier string and a directory, plus a ModuleInfo
 * slot. The constructor always leaves moduleInfo null, so any reader of that field must handle
 * null.
 */
package org.lorvenor.kmp.tools.language.cross.dto.importinfo;

import java.util.List;

public class ImportInfo {

    public final List<String> names;
    public final String specifier;
    public final String dir;
    public final ModuleInfo moduleInfo;

    public ImportInfo(List<String> names, String specifier, String dir) {
        this.names = names;
        this.specifier = specifier;
        this.dir = dir;
        this.moduleInfo = null;
    }

    @Override
    public String toString() {
        // names is dereferenced directly here, so a null names list makes toString throw
        // NullPointerException.
        return "{\n" +
                "  names: " + names.toString() + ",\n" +
                "  specifier: " + specifier + ",\n" +
                "  dir: " + dir + ",\n" +
                "  moduleInfo: " + moduleInfo + "\n" +
                "}";
    }

}
