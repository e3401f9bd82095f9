/*
 * Wraps a file and an offset as a lightweight PSI element so Go to Declaration can show and open
 * an LSP definition location. The offset is clamped on construction, both parent and containing
 * file are the wrapped file, and the text range is empty at that offset. navigate opens the file's
 * virtual file at the offset only while that file is still valid.
 */
package org.lorvenor.kmp.tools.language.lsp.navigation;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.FakePsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI-shaped target for {@link com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler} pointing at an
 * offset inside a file resolved from an LSP location.
 * <p>
 * Navigation opens the file at the offset via {@link OpenFileDescriptor}.
 */
final class LspDefinitionTargetElement extends FakePsiElement {
    @NotNull
    private final PsiFile file;
    private final int offset;

    LspDefinitionTargetElement(@NotNull PsiFile file, int offset, int maxOffset) {
        this.file = file;
        // Clamps into 0..maxOffset; for example, offset 120 with maxOffset 100 stores 100, and
        // offset -5 stores 0.
        this.offset = Math.max(0, Math.min(offset, maxOffset));
    }

    @Override
    public boolean isPhysical() {
        return file.isPhysical();
    }

    @Override
    public void navigate(boolean requestFocus) {
        VirtualFile vf = file.getVirtualFile();
        // A missing or no longer valid virtual file makes navigation do nothing rather than open a
        // descriptor on it.
        if (vf == null || !vf.isValid()) {
            return;
        }
        new OpenFileDescriptor(file.getProject(), vf, offset).navigate(requestFocus);
    }

    @Override
    @NotNull
    public PsiElement getParent() {
        return file;
    }

    @Override
    @NotNull
    public PsiFile getContainingFile() {
        return file;
    }

    @Override
    @Nullable
    public String getName() {
        return "";
    }

    @Override
    public int getTextOffset() {
        return offset;
    }

    @Override
    @NotNull
    public TextRange getTextRange() {
        // A zero-length range at the offset, since the element marks a caret position rather than
        // a span of text.
        return new TextRange(offset, offset);
    }

}
