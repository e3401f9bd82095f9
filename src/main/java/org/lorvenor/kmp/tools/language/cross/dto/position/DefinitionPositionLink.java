/*
 * Extends a position link with the imported names it applies to, so matches can be filtered by the
 * qualifier written before a symbol.
 */
package org.lorvenor.kmp.tools.language.cross.dto.position;

import java.util.List;

public class DefinitionPositionLink extends CrossPositionLink {

    public final List<String> names;

    public DefinitionPositionLink(List<String> names, CrossPosition src, CrossPosition dst) {
        super(src, dst);
        this.names = names;
    }

    /**
     * True when prefix ends with one of the names plus a dot; null or empty names match any
     * prefix. Example: names [a, b] match "x.b." but not "x.bc" or "x.b".
     */
    public boolean isPrefix(String prefix) {
        // for import names
        if (names == null || names.isEmpty()) {
            return true;
        }
        return names.stream().anyMatch(name -> prefix.endsWith(name + "."));
    }

    @Override
    public String toString() {
        return "{\n" +
                "    names: " + (names == null ? "null" : names.toString())+ ",\n" +
                "    src: " + src + ",\n" +
                "    dst: " + dst + "\n" +
                "}";
    }

}
