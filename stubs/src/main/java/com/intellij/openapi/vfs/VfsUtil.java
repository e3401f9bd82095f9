// Stands in for the IntelliJ Platform's VfsUtil.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class VfsUtil {
    public static VirtualFile findFile(Path path, boolean refreshIfNeeded) { return LocalFileSystem.getInstance().findFileByNioFile(path); }

    public static String pathToUrl(String path) { return VirtualFileManager.constructUrl(StandardFileSystems.FILE_PROTOCOL, path.replace('\\', '/')); }

    public static String urlToPath(String url) { return url.startsWith("file://") ? url.substring("file://".length()) : url; }

    public static void saveText(VirtualFile file, String text) throws IOException { file.setBinaryContent(text.getBytes(StandardCharsets.UTF_8)); }

    public static String loadText(VirtualFile file) throws IOException { return new String(file.contentsToByteArray(), StandardCharsets.UTF_8); }
}
