// Stands in for the IntelliJ Platform's FileUtil.
package com.intellij.openapi.util.io;

public final class FileUtil {
    public static String toSystemIndependentName(String path) { return path.replace('\\', '/'); }

    public static String toSystemDependentName(String path) { return path.replace('/', java.io.File.separatorChar).replace('\\', java.io.File.separatorChar); }
}
