/*
 * Supplies the IDE with the Ets syntax highlighter. The project and file arguments are ignored, so
 * every file gets a new highlighter with the same fixed token-to-color mapping.
 */
package org.lorvenor.kmp.tools.language.lsp.filetype.highlight;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EtsSyntaxHighlighterFactory extends SyntaxHighlighterFactory {

    @NotNull
    @Override
    public SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile) {
        return new EtsSyntaxHighlighter();
    }
}
