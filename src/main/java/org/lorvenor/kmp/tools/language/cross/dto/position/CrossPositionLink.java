/*
 * Joins a source position to a destination position, for example a usage and its target; both ends
 * are stored as given, without null checks.
 */
package org.lorvenor.kmp.tools.language.cross.dto.position;

public class CrossPositionLink {

    public final CrossPosition src;
    public final CrossPosition dst;

    public CrossPositionLink(CrossPosition src, CrossPosition dst) {
        this.src = src;
        this.dst = dst;
    }

    @Override
    public String toString() {
        return "{\n" +
                "  src: " + src + ",\n" +
                "  dts: " + dst + "\n" +
                "}";
    }

}
