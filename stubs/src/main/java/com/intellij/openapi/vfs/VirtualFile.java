// Stands in for the IntelliJ Platform's VirtualFile: a file or folder on disk.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

public class VirtualFile extends UserDataHolderBase {
    private final Path path;

    VirtualFile(Path path) { this.path = path.toAbsolutePath().normalize(); }

    public String getPath() { return path.toString().replace(File.separatorChar, '/'); }

    public String getCanonicalPath() { return getPath(); }

    public String getPresentableUrl() { return getPath(); }

    public String getUrl() { return "file://" + getPath(); }

    public Path toNioPath() { return path; }

    public String getName() { return path.getFileName() == null ? getPath() : path.getFileName().toString(); }

    public String getNameWithoutExtension() {
        String n = getName();
        int dot = n.lastIndexOf('.');
        return dot <= 0 ? n : n.substring(0, dot);
    }

    public String getExtension() {
        String n = getName();
        int dot = n.lastIndexOf('.');
        return dot < 0 ? null : n.substring(dot + 1);
    }

    public com.intellij.openapi.fileTypes.FileType getFileType() {
        return com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFile(this);
    }

    public VirtualFile getParent() { return path.getParent() == null ? null : LocalFileSystem.getInstance().wrap(path.getParent()); }

    public boolean isDirectory() { return Files.isDirectory(path); }

    public boolean exists() { return Files.exists(path); }

    public boolean isValid() { return exists(); }

    public boolean isWritable() { return Files.isWritable(path); }

    public void setWritable(boolean writable) throws IOException {
        if (!path.toFile().setWritable(writable)) throw new IOException("cannot change write access of " + path);
    }

    public boolean isInLocalFileSystem() { return true; }

    public VirtualFileSystem getFileSystem() { return LocalFileSystem.getInstance(); }

    public VirtualFile[] getChildren() {
        if (!isDirectory()) return new VirtualFile[0];
        try (var s = Files.list(path)) {
            return s.sorted().map(p -> LocalFileSystem.getInstance().wrap(p)).toArray(VirtualFile[]::new);
        } catch (IOException e) {
            return new VirtualFile[0];
        }
    }

    public VirtualFile findChild(String name) {
        Path child = path.resolve(name);
        return Files.exists(child) ? LocalFileSystem.getInstance().wrap(child) : null;
    }

    public VirtualFile findFileByRelativePath(String relativePath) {
        Path p = path.resolve(relativePath).normalize();
        return Files.exists(p) ? LocalFileSystem.getInstance().wrap(p) : null;
    }

    public long getLength() {
        try { return Files.size(path); } catch (IOException e) { return 0; }
    }

    public long getTimeStamp() { return path.toFile().lastModified(); }

    /**
     * Returns the disk time in this stub; the platform's modification stamp is a counter raised on
     * each change, not a time.
     */
    public long getModificationStamp() { return getTimeStamp(); }

    public Charset getCharset() { return StandardCharsets.UTF_8; }

    public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(path); }

    public InputStream getInputStream() throws IOException { return Files.newInputStream(path); }

    public OutputStream getOutputStream(Object requestor) throws IOException { return Files.newOutputStream(path); }

    /** Written as the IDE's safe write does: a temporary file beside it, then moved in place, so no reader sees it half written. */
    public void setBinaryContent(byte[] content) throws IOException {
        // No VFS event is published here, unlike the platform, which reports a content change when
        // content is set.
        Path temp = Files.createTempFile(path.getParent(), "." + getName(), ".tmp");
        Files.write(temp, content);
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        Path child = path.resolve(name);
        // An existing file is returned here, where the platform throws an IOException.
        if (!Files.exists(child)) Files.createFile(child);
        return LocalFileSystem.getInstance().wrap(child);
    }

    public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        return LocalFileSystem.getInstance().wrap(Files.createDirectories(path.resolve(name)));
    }

    public void delete(Object requestor) throws IOException { Files.deleteIfExists(path); }

    /**
     * Does nothing in this stub; the platform re-reads the disk into its VFS and fires change
     * events.
     */
    public void refresh(boolean asynchronous, boolean recursive) { }

    /**
     * Runs postRunnable at once on the caller's thread, even when asynchronous, where the platform
     * runs it after the refresh ends.
     */
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) { if (postRunnable != null) postRunnable.run(); }

    @Override public boolean equals(Object o) { return o instanceof VirtualFile v && v.path.equals(path); }

    @Override public int hashCode() { return path.hashCode(); }

    @Override public String toString() { return "file://" + getPath(); }
}
