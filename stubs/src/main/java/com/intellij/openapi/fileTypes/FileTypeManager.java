// Stands in for the IntelliJ Platform's FileTypeManager: file types by extension, as the descriptor registers them.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();
    private final Map<String, FileType> byExtension = new ConcurrentHashMap<>();

    public static FileTypeManager getInstance() { return INSTANCE; }

    public void register(FileType type, String extensions) {
        for (String ext : extensions.split(";")) if (!ext.isBlank()) byExtension.put(ext.trim(), type);
    }

    public FileType getFileTypeByExtension(String extension) {
        // Unregistered extensions give plain text here; the platform returns its unknown file
        // type.
        return byExtension.getOrDefault(extension, PlainTextFileType.INSTANCE);
    }

    public FileType getFileTypeByFileName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? PlainTextFileType.INSTANCE : getFileTypeByExtension(name.substring(dot + 1));
    }

    public FileType getFileTypeByFile(VirtualFile file) { return getFileTypeByFileName(file.getName()); }

    public FileType findFileTypeByName(String name) {
        return byExtension.values().stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }
}
