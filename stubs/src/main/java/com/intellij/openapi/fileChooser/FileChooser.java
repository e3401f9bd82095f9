// Stands in for the IntelliJ Platform's FileChooser: the choice comes from what the stand-in IDE was told to pick
// (the launcher sets it before pressing a Browse button); without one the dialog is cancelled.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class FileChooser {
    /** The path the user picks in the next file chooser; used once. */
    public static volatile String nextChoice;

    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        String path = nextChoice;
        nextChoice = null;
        VirtualFile f = path == null ? null : LocalFileSystem.getInstance().findFileByPath(path);
        if (f == null) return null;
        return (f.isDirectory() ? descriptor.isChooseFolders() : descriptor.isChooseFiles()) ? f : null;
    }
}
