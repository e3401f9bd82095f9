/*
 * Holds the positions parsed from one directory's files: declaration spans, link records, C++ and
 * Kotlin position links, and header spans. CrossDependency stores one of these through
 * setPosition.
 */
package org.lorvenor.kmp.tools.language.cross.dto.scaninfo;

import java.util.List;

import org.lorvenor.kmp.tools.language.cross.dto.parser.LinkData;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPositionLink;

public class CrossFilePosition {

    public final String dir;

    public final List<CrossPosition> dts;
    public final List<LinkData> cppLink;
    public final List<CrossPositionLink> cpp;
    public final List<CrossPosition> header;
    public final List<CrossPositionLink> kotlin;

    public CrossFilePosition(String dir,
                             List<CrossPosition> dts,
                             List<LinkData> cppLink,
                             List<CrossPositionLink> cpp,
                             List<CrossPosition> header,
                             List<CrossPositionLink> kotlin) {
        this.dir = dir;
        this.dts = dts;
        this.cppLink = cppLink;
        this.cpp = cpp;
        this.header = header;
        this.kotlin = kotlin;
    }

    /**
     * Usable only when dts, cppLink and header are non-null and dts and cppLink each hold an
     * entry; an empty header list passes, and cpp and kotlin are not checked at all.
     */
    public boolean validate() {
        return dts != null
                && cppLink != null
                && header != null
                && !dts.isEmpty()
                && !cppLink.isEmpty();
    }

    @Override
    public String toString() {
        // The kotlin list is not included in the printed form.
        return "{\n" +
                "  dir: " + dir + ",\n" +
                "  dts: " + dts + ",\n" +
                "  cppLink: " + cppLink + ",\n" +
                "  cpp: " + cpp + ",\n" +
                "  header: " + header + "\n" +
                "}";
    }

}
