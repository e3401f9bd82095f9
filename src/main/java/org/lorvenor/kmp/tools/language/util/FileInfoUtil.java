package org.lorvenor.kmp.tools.language.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.lorvenor.kmp.tools.language.util.dto.FileInfo;

public class FileInfoUtil {

    /**
     * Returns path, last-modified time, and size for the given file, or {@code 0} for time/size if file stats fail.
     */
    public static FileInfo getFileInfo(String p) {
        return getFileInfo(Path.of(p));
    }

    /**
     * Returns path, last-modified time, and size for the given file
     */
    public static FileInfo getFileInfo(Path p) {
        long lastModified;
        long size;
        // The path is computed before stat so it is filled in even when stat fails.
        String pathStr = p.toAbsolutePath().toString();
        try {
            lastModified = Files.getLastModifiedTime(p).toMillis();
            size = Files.size(p);
        } catch (IOException e) {
            // A missing or unreadable file therefore looks like an empty file with time 0.
            lastModified = 0L;
            size = 0L;
        }
        return new FileInfo(pathStr, lastModified, size);
    }

    public static boolean isTs(String path) {
        // The suffix match is case-sensitive: "A.TS" fails here, while ArkTsLspFileUtil ignores
        // case.
        return path.endsWith(".ts") || path.endsWith(".ets");
    }

    public static boolean isCpp(String path) {
        // Only .h and .cpp count; .hpp or .cc do not.
        return path.endsWith(".h") || path.endsWith(".cpp");
    }

    public static boolean isKt(String path) {
        return path.endsWith(".kt");
    }

    public static boolean isCheckFile(String path) {
        return isTs(path) || isCpp(path) || isKt(path);
    }
}
