/*
 * Holds one file's path, modification time and size in final fields, with a field-by-field
 * comparison and a multi-line text form.
 */
package org.lorvenor.kmp.tools.language.util.dto;

import java.util.Objects;

/**
 * A simple file information bean containing path, last modification time and size.
 */
public class FileInfo {
    public final String path;
    public final long lastModified;
    public final long size;

    public FileInfo(String path, long lastModified, long size) {
        this.path = path;
        this.lastModified = lastModified;
        this.size = size;
    }

    /**
     * Returns false for null. Path goes through Objects.equals, so two null paths match, while
     * both long fields must be exactly equal.
     */
    public boolean equals(FileInfo other) {
        if (other == null) return false;
        return Objects.equals(path, other.path)
                && lastModified == other.lastModified
                && size == other.size;
    }

    @Override
    public String toString() {
        // Path is printed unquoted: for a.txt, time 5 and size 10 the text is "{", then "path:
        // a.txt,", "lastModified: 5,", "size: 10", then "}", one per line.
        return "{\n" +
                "  path: " + path + ",\n" +
                "  lastModified: " + lastModified + ",\n" +
                "  size: " + size + "\n" +
                '}';
    }
}
