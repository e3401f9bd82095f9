// Stands in for the IntelliJ Platform's FileTypeConsumer: registers file types by extension.
package com.intellij.openapi.fileTypes;

public class FileTypeConsumer {
    public void consume(FileType fileType, String semicolonDelimitedExtensions) { FileTypeManager.getInstance().register(fileType, semicolonDelimitedExtensions); }

    public void consume(FileType fileType) { consume(fileType, fileType.getDefaultExtension()); }
}
