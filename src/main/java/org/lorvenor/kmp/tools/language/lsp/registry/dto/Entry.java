/*
 * Immutable record linking one reference span to the definition it resolves to, each given as a
 * path, row, column and width. Both containment checks normalize the two paths on every call
 * before comparing them, so differently written forms of the same file still match.
 */
package org.lorvenor.kmp.tools.language.lsp.registry.dto;

import org.lorvenor.kmp.tools.language.util.LspPathUtil;

/**
 * Entry is an entry in the registry.
 */
public final class Entry {
    public final String refPath;
    public final int refRow;
    public final int refCol;
    public final int refWidth;
    public final String defPath;
    public final int defRow;
    public final int defCol;
    public final int defWidth;

    public Entry(String refPath, int refRow, int refCol, int refWidth, String defPath, int defRow, int defCol, int defWidth) {
        this.refPath = refPath;
        this.refRow = refRow;
        this.refCol = refCol;
        this.refWidth = refWidth;
        this.defPath = defPath;
        this.defRow = defRow;
        this.defCol = defCol;
        this.defWidth = defWidth;
    }

    /**
     * A definition matches only at its exact start column; defWidth is not consulted here.
     */
    public boolean defContainPoint(String path, int row, int col) {
        if (!LspPathUtil.normalize(defPath).equals(LspPathUtil.normalize(path))) {
            return false;
        } else if (row != defRow) {
            return false;
        } else return col == defCol;
    }

    /**
     * The reference span is half-open: with refCol 4 and refWidth 3, columns 4, 5 and 6 match but
     * column 7 does not, and a width of zero matches nothing.
     */
    public boolean refContainPoint(String path, int row, int col) {
        if (!LspPathUtil.normalize(refPath).equals(LspPathUtil.normalize(path))) {
            return false;
        } else if (row != refRow) {
            return false;
        } else return col >= refCol && col < refCol + refWidth;
    }

    @Override
    public String toString() {
        return "{" + "\n" +
                "  refPath: " + this.refPath + ",\n" +
                "  refRow: " + this.refRow + ",\n" +
                "  refCol: " + this.refCol + ",\n" +
                "  refWidth: " + this.refWidth + ",\n" +
                "  defPath: " + this.defPath + ",\n" +
                "  defRow: " + this.defRow + ",\n" +
                "  defCol: " + this.defCol + "  " + "defWidth: " + this.defWidth + "\n" +
                "}";
    }
}
