// Stands in for the IntelliJ Platform's VirtualFileSystem.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
    public abstract VirtualFile findFileByPath(String path);

    public String getProtocol() { return "file"; }
}
