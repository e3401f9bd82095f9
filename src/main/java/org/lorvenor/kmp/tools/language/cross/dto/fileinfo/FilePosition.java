/*
 * Pairs one file's FileInfo with a list of items of any type found in it; both fields are public
 * and final, but the list reference is stored as passed, so later changes by the caller show
 * through.
 */
package org.lorvenor.kmp.tools.language.cross.dto.fileinfo;

import java.util.List;

import org.lorvenor.kmp.tools.language.util.dto.FileInfo;

public class FilePosition<T> {

    public final FileInfo fileInfo;

    public final List<T> items;

    public FilePosition(FileInfo fileInfo, List<T> items) {
        this.fileInfo = fileInfo;
        this.items = items;
    }

    @Override
    public String toString() {
        return "{\n" +
                "  fileInfo: " + fileInfo + ",\n" +
                "  items: " + items + "\n" +
                "}";
    }

}
