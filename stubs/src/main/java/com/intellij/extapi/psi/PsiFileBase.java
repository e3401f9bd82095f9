// Stands in for the IntelliJ Platform's PsiFileBase: a file parsed with its language's ParserDefinition
// through PsiBuilder; its children are the tree's PSI.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.TreeElement;
import java.util.Arrays;

public abstract class PsiFileBase implements PsiFile {
    private final FileViewProvider viewProvider;
    private final Language language;
    private ASTNode node;
    private long parsedStamp = -1;

    protected PsiFileBase(FileViewProvider viewProvider, Language language) { this.viewProvider = viewProvider; this.language = language; }

    public FileViewProvider getViewProvider() { return viewProvider; }

    @Override public Language getLanguage() { return language; }

    @Override public String getName() { return viewProvider.getVirtualFile().getName(); }

    @Override public VirtualFile getVirtualFile() { return viewProvider.getVirtualFile(); }

    @Override public Project getProject() { return viewProvider.getManager().getProject(); }

    @Override public String getText() { return viewProvider.getDocument().getText(); }

    @Override public TextRange getTextRange() { return new TextRange(0, getText().length()); }

    /** Parses the document's current text (again when it changed). */
    @Override public synchronized ASTNode getNode() {
        long stamp = viewProvider.getDocument().getModificationStamp();
        // Reparses the whole text whenever the document's stamp has moved, so PSI follows edits at
        // once; in the platform, PSI changes only when the document is committed.
        if (node == null || stamp != parsedStamp) {
            ParserDefinition d = LanguageParserDefinitions.INSTANCE.forLanguage(language);
            String text = getText();
            node = d.createParser(getProject()).parse(d.getFileNodeType(), new PsiBuilder(d, d.createLexer(getProject()), text));
            ((TreeElement) node).setPsi(this);
            parsedStamp = stamp;
        }
        return node;
    }

    @Override public PsiElement[] getChildren() { return Arrays.stream(getNode().getChildren(null)).map(ASTNode::getPsi).toArray(PsiElement[]::new); }

    /**
     * Equal when the virtual files match, where platform PSI files compare by identity.
     */
    @Override public boolean equals(Object o) { return o instanceof PsiFileBase f && f.getVirtualFile().equals(getVirtualFile()); }

    @Override public int hashCode() { return getVirtualFile().hashCode(); }

    @Override public String toString() { return getClass().getSimpleName() + ":" + getName(); }
}
