// Stands in for the IntelliJ Platform's XDebuggerUtil: source positions from a file and a 0-based line.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;
import java.nio.charset.StandardCharsets;

public class XDebuggerUtil {
    private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

    public static XDebuggerUtil getInstance() { return INSTANCE; }

    public XSourcePosition createPosition(VirtualFile file, int line) {
        if (file == null || line < 0) return null;
        int offset = 0;
        try {
            // Reads the saved bytes as UTF-8, where the platform uses the file's document, so
            // unsaved edits are missed.
            String text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
            for (int i = 0; i < line; i++) {
                int nl = text.indexOf('\n', offset);
                if (nl < 0) return null;
                offset = nl + 1;
            }
        } catch (java.io.IOException e) {
            offset = -1;
        }
        int at = offset;
        return new XSourcePosition() {
            public int getLine() { return line; }
            public int getOffset() { return at; }
            public VirtualFile getFile() { return file; }
            @Override public String toString() { return file.getPath() + ":" + (line + 1); }
        };
    }
}
