// Stands in for the IntelliJ Platform's LoadTextUtil: a file's text from disk, with \n line separators.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class LoadTextUtil {
    public static CharSequence loadText(VirtualFile file) {
        try {
            return new String(file.contentsToByteArray(), file.getCharset()).replace("\r\n", "\n").replace('\r', '\n');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
