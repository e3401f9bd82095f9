// Stands in for the IntelliJ Platform's VfsUtilCore.
package com.intellij.openapi.vfs;

public class VfsUtilCore {
    /** "file:///a/b" gives "/a/b"; text without "://" is returned as it is. */
    public static String urlToPath(String url) {
        if (url == null) return "";
        int i = url.indexOf("://");
        return i < 0 ? url : url.substring(i + 3);
    }
}
