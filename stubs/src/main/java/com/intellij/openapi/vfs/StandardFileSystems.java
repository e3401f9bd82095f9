// Stands in for the IntelliJ Platform's StandardFileSystems.
package com.intellij.openapi.vfs;

public final class StandardFileSystems {
    public static final String FILE_PROTOCOL = "file";
}
