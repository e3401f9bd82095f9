/*
 * Is the PSI root for Ets files and is bound to the Ets language. Its file type is read from the
 * backing virtual file rather than fixed here.
 */
package org.lorvenor.kmp.tools.language.lsp.filetype.parser;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import org.lorvenor.kmp.tools.language.lsp.filetype.EtsLanguage;
import org.jetbrains.annotations.NotNull;

public class EtsPsiFile extends PsiFileBase {
    public EtsPsiFile(@NotNull FileViewProvider viewProvider) {
        super(viewProvider, EtsLanguage.INSTANCE);
    }

    @NotNull
    @Override
    public FileType getFileType() {
        return getViewProvider().getVirtualFile().getFileType();
    }
}
