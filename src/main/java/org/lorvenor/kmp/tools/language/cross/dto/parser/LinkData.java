/*
 * Holds one module registration: the module name, the name it is registered under, and a map from
 * module-side export names to Kotlin function names that callers fill after construction.
 */
package org.lorvenor.kmp.tools.language.cross.dto.parser;

import java.util.HashMap;
import java.util.Map;

public class LinkData {

    public final String moduleName;         // 模块名
    public final String registerName;       // 取名
    public final Map<String, String> exportMethods; // key 是module; value 是kotlin函数名; Map {module: kotlin}

    public LinkData(String moduleName, String registerName) {
        this.moduleName = moduleName;
        this.registerName = registerName;
        // Each instance gets its own empty mutable HashMap; the field is final but its entries are
        // not, and iteration order is unspecified.
        this.exportMethods = new HashMap<>();
    }

    @Override
    public String toString() {
        return "{\n" +
                "  moduleName: " + moduleName + "\n" +
                "  registerName: " + registerName + "\n" +
                "  exportMethods: " + exportMethods + "\n" +
                "}";
    }

}
