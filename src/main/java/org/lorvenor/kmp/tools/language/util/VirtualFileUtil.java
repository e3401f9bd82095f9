/*
 * Looks up local files by path and returns their IntelliJ VirtualFile, Document or PsiFile. It
 * also walks the lines or the open editors of a file, with platform reads done inside read
 * actions. getDocument prefers the document behind an open text editor and falls back to
 * FileDocumentManager. traverseDocumentLine builds on getDocument, while traverseFileEditor uses
 * the editor list directly. A path with no file in the local file system yields null or no
 * callbacks.
 */
package org.lorvenor.kmp.tools.language.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class VirtualFileUtil {

    public static VirtualFile getVirtualFile(String filePath) {
        // Null when the local file system has no file at the path.
        return LocalFileSystem.getInstance().findFileByPath(filePath);
    }

    public static Document getDocument(Project project, String filePath) {
        VirtualFile virtualFile = getVirtualFile(filePath);
        if (virtualFile == null) {
            return null;
        }
        return ApplicationManager.getApplication().runReadAction(
                (Computable<Document>) () -> {
                    // The first TextEditor found supplies the document; non-text editors for the
                    // file are skipped.
                    FileEditor[] editors = FileEditorManager.getInstance(project).getEditors(virtualFile);
                    for (FileEditor editor : editors) {
                        if (editor instanceof TextEditor) {
                            return ((TextEditor) editor).getEditor().getDocument();
                        }
                    }
                    // With no open text editor the document comes from FileDocumentManager, which
                    // gives null for files without a text document, such as binary files.
                    return FileDocumentManager.getInstance().getDocument(virtualFile);
                }
        );
    }


    public static PsiFile getPsiFile(Project project, String filePath) {
        VirtualFile virtualFile = getVirtualFile(filePath);
        if (virtualFile == null) {
            return null;
        }
        // Null when the file has no PSI in this project.
        return ApplicationManager.getApplication().runReadAction((Computable<PsiFile>) () -> PsiManager.getInstance(project).findFile(virtualFile)
        );
    }

    public static void traverseDocumentLine(Project project, String filePath, BiConsumer<Integer, String> lineCallback) {
        // The whole walk runs in one read action, so the document cannot change between reading
        // line offsets and the text.
        ApplicationManager.getApplication().runReadAction((Runnable) () -> {
            if (lineCallback == null) {
                return;
            }

            // getDocument starts its own read action, which nests inside this one.
            Document document = getDocument(project, filePath);
            if (document == null) {
                return;
            }

            int lineCount = document.getLineCount();
            // The text is fetched once and each line is cut from it by offsets.
            String fullText = document.getText();

            for (int i = 0; i < lineCount; i++) {
                int start = document.getLineStartOffset(i);
                // The end offset excludes the line separator, and the index passed on is 0-based.
                // Example: text a\nbc gives (0, a) and then (1, bc).
                int end = document.getLineEndOffset(i);
                String line = fullText.substring(start, end);
                lineCallback.accept(i, line);
            }
        });
    }

    public static void traverseFileEditor(Project project, String filePath, Consumer<Editor> lineCallback) {
        ApplicationManager.getApplication().runReadAction((Runnable) () -> {
            if (lineCallback == null) {
                return;
            }

            VirtualFile virtualFile = getVirtualFile(filePath);
            if (virtualFile == null) {
                return;
            }

            // Only open editors are visited, so a file that is not open produces no callbacks.
            FileEditor[] fileEditors = FileEditorManager.getInstance(project).getEditors(virtualFile);
            for (FileEditor fileEditor : fileEditors) {
                if (!(fileEditor instanceof TextEditor)) {
                    continue;
                }
                // The callback runs once for each open text editor of the file, still inside the
                // read action.
                lineCallback.accept(((TextEditor) fileEditor).getEditor());
            }
        });
    }
}
