// Stands in for the IntelliJ Platform's FilenameIndex: files of the scope's project with a given name
// (found by walking the project folder, skipping build output and hidden folders).
package com.intellij.psi.search;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public final class FilenameIndex {
    private FilenameIndex() { }

    public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
        String base = scope.getProject().getBasePath();
        if (base == null) return List.of();
        try (Stream<Path> files = Files.walk(Paths.get(base))) {
            return files.filter(p -> p.getFileName() != null && p.getFileName().toString().equals(name))
                    .filter(p -> !Paths.get(base).relativize(p).toString().matches("(^|.*/)(\\.[^/]+|build|oh_modules|node_modules)/.*"))
                    .map(p -> LocalFileSystem.getInstance().findFileByPath(p.toString()))
                    .filter(f -> f != null)
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
