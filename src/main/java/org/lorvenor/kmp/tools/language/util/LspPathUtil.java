package org.lorvenor.kmp.tools.language.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/** Normalizes URIs and paths for comparing with LSP locations. */
public class LspPathUtil {

    /**
     * Null becomes "". Anything else becomes a canonical path with symlinks resolved, so a file
     * URI and a plain path to the same file compare equal.
     */
    public static String normalize(String pathOrUri) {
        if (pathOrUri == null) {
            return "";
        }
        String s = pathOrUri.trim();
        if (s.startsWith("file://")) {
            try {
                return canonicalPath(new File(URI.create(s)));
            } catch (Exception e) {
                return canonicalPath(new File(s.substring("file://".length())));
            }
        }
        return canonicalPath(new File(s));
    }

    private static String canonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return normalizedAbsolutePathFallback(f);
        }
    }

    /**
     * Used when {@link File#getCanonicalPath()} fails: returns the normalized absolute path, or an empty string
     * if that cannot be built either.
     */
    private static String normalizedAbsolutePathFallback(File f) {
        try {
            Path p = f.toPath();
            return p.toAbsolutePath().normalize().toString();
        } catch (InvalidPathException | SecurityException ignored) {
            // Every path that cannot be built yields "", so such inputs all compare equal to each
            // other.
            return "";
        }
    }
}
