/*
 * Small helpers for the language tooling: an OS check, escaping of strings for embedding in JSON
 * text, opening a file in the editor at a 1-based position, and debug logging of the ArkTS LSP
 * service state. openFile resolves the file and position inside a write-intent read action, then
 * hands the editor opening to invokeLater so it runs later on the event dispatch thread.
 */
package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteIntentReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Locale;

import org.lorvenor.kmp.tools.language.lsp.config.EtsLspProjectService;
import org.jetbrains.annotations.NotNull;

public class SysUtil {

    private static final Logger LOG = Logger.getInstance(SysUtil.class);

    public static boolean isWindows() {
        // os.name is lower-cased with Locale.ROOT, so the check does not depend on the default
        // locale.
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return osName.contains("windows");
    }

    public static String escapeJson(String input) {
        // Null becomes an empty string, not the text null.
        if (input == null) {
            return "";
        }
        // Backslashes are doubled first; doing it later would double the backslashes added for
        // quotes and control characters. Example: say "hi" becomes say \"hi\". Only these five
        // characters are escaped.
        return input
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    public static void openFile(Project project, String path, String row, String col) {
        if (project == null) {
            return;
        }
        WriteIntentReadAction.compute(() -> {
            VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
            // A path with no file in the local file system ends the call without opening anything.
            if (file == null) {
                return null;
            }
            int[] lineCol = parseOneBasedLineColumn(row, col);
            OpenFileDescriptor descriptor = new OpenFileDescriptor(project, file, lineCol[0], lineCol[1]);
            scheduleOpenEditorAndScroll(project, descriptor);
            return null;
        });
    }

    /** Converts optional 1-based line/column strings to 0-based indices for {@link OpenFileDescriptor}. */
    private static int[] parseOneBasedLineColumn(String row, String col) {
        int lineNumber = 0;
        int colNumber = 0;
        try {
            // Blank or null strings leave the default 0. Example: row "12" and col "5" give {11,
            // 4}; "0" or a negative number maps to index 0.
            if (row != null && !row.trim().isEmpty()) {
                lineNumber = Integer.parseInt(row.trim());
            }
            if (col != null && !col.trim().isEmpty()) {
                colNumber = Integer.parseInt(col.trim());
            }
        } catch (NumberFormatException e) {
            LOG.info(String.valueOf(e.getMessage()));
        }
        int lineIdx = lineNumber > 0 ? lineNumber - 1 : 0;
        int colIdx = colNumber > 0 ? colNumber - 1 : 0;
        return new int[]{lineIdx, colIdx};
    }

    private static void scheduleOpenEditorAndScroll(@NotNull Project project, @NotNull OpenFileDescriptor descriptor) {
        // invokeLater queues the work for the event dispatch thread instead of opening the editor
        // inside the caller's read action.
        ApplicationManager.getApplication().invokeLater(() -> openTextEditorAndScroll(project, descriptor));
    }

    private static void openTextEditorAndScroll(@NotNull Project project, @NotNull OpenFileDescriptor descriptor) {
        try {
            // Passing true focuses the opened editor, and scrolling then centers the caret at the
            // descriptor's position.
            Editor editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
            if (editor != null) {
                editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
            }
        } catch (Exception e) {
            // Failures are only logged, because this runs detached from the original caller.
            LOG.info(String.valueOf(e.getMessage()));
        }
    }

    public static void printServerInfo(Project project) {
        // Nothing is read from the project service unless ArkTS LSP debugging is on.
        if (!ArkTsLspDebug.isEnabled()) {
            return;
        }
        EtsLspProjectService service = EtsLspProjectService.getInstance(project);
        LOG.debug("ArkTS LSP handshake complete: " + service.isHandshakeComplete());
        LOG.debug("ArkTS LSP server proxy: " + (service.getLanguageServer() != null ? "active" : "null"));
    }
}
