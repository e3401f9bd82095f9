// Stands in for the IntelliJ Platform's VfsUtil.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class VfsUtil {
    /**
     * Ignores refreshIfNeeded, unlike the platform, which refreshes when not found.
     */
    public static VirtualFile findFile(Path path, boolean refreshIfNeeded) { return LocalFileSystem.getInstance().findFileByNioFile(path); }

    public static String pathToUrl(String path) { return VirtualFileManager.constructUrl(StandardFileSystems.FILE_PROTOCOL, path.replace('\\', '/')); }

    public static void saveText(VirtualFile file, String text) throws IOException { file.setBinaryContent(text.getBytes(StandardCharsets.UTF_8)); }
}
