// Stands in for the IntelliJ Platform's LocalFileSystem: paths on disk as VirtualFiles.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LocalFileSystem extends VirtualFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() { return INSTANCE; }

    VirtualFile wrap(Path path) { return new VirtualFile(path); }

    @Override public VirtualFile findFileByPath(String path) {
        if (path == null || path.isEmpty()) return null;
        try {
            Path p = Paths.get(path);
            return Files.exists(p) ? wrap(p) : null;
        } catch (java.nio.file.InvalidPathException e) {
            return null;
        }
    }

    /**
     * Does no refresh in this stub, unlike IntelliJ, which syncs its view of the disk first; it
     * only checks that the path exists.
     */
    public VirtualFile refreshAndFindFileByPath(String path) { return findFileByPath(path); }

    public VirtualFile findFileByIoFile(File file) { return findFileByPath(file.getPath()); }

    public VirtualFile refreshAndFindFileByIoFile(File file) { return findFileByPath(file.getPath()); }

    public VirtualFile findFileByNioFile(Path path) { return findFileByPath(path.toString()); }

    public VirtualFile refreshAndFindFileByNioFile(Path path) { return findFileByPath(path.toString()); }

    /**
     * Does nothing in this stub, while IntelliJ rescans changed files.
     */
    public void refresh(boolean asynchronous) { }
}
