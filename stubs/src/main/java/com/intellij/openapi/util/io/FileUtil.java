// Stands in for the IntelliJ Platform's FileUtil.
package com.intellij.openapi.util.io;

public final class FileUtil {
    public static String toSystemIndependentName(String path) { return path.replace('\\', '/'); }

    /**
     * Compares case-sensitively even on case-insensitive file systems, unlike IntelliJ.
     */
    public static boolean isAncestor(String ancestor, String file, boolean strict) {
        String a = toSystemIndependentName(ancestor), f = toSystemIndependentName(file);
        if (a.endsWith("/")) a = a.substring(0, a.length() - 1);
        return f.equals(a) ? !strict : f.startsWith(a + "/");
    }
}
