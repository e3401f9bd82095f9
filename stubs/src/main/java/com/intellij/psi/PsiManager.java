// Stands in for the IntelliJ Platform's PsiManager: a PsiFile for a file of the project.
package com.intellij.psi;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiPlainTextFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

public class PsiManager {
    /** How files of a registered language are parsed; the stand-in IDE sets it when a language plug-in needs it. */
    public static volatile BiFunction<Project, VirtualFile, PsiFile> fileFactory = PsiPlainTextFile::new;
    private final Project project;
    private final List<PsiTreeChangeListener> treeListeners = new CopyOnWriteArrayList<>();
    private boolean documentsWatched;

    public PsiManager(Project project) { this.project = project; }

    public static PsiManager getInstance(Project project) { return project.getService(PsiManager.class); }

    public Project getProject() { return project; }

    public PsiFile findFile(VirtualFile file) {
        if (file == null || file.isDirectory() || !file.exists()) return null;
        // A new PsiFile is made on each call here, where the platform caches one per file, so
        // identity comparisons differ.
        return fileFactory.apply(project, file);
    }

    public boolean areElementsEquivalent(PsiElement a, PsiElement b) { return a == null ? b == null : a.equals(b); }

    public void addPsiTreeChangeListener(PsiTreeChangeListener listener, Disposable parent) {
        treeListeners.add(listener);
        Disposer.register(parent, () -> treeListeners.remove(listener));
        watchDocuments();
    }

    public void removePsiTreeChangeListener(PsiTreeChangeListener listener) { treeListeners.remove(listener); }

    /** A file's document changes reach the tree listeners before and after, as the IDE's PSI commit reports them. */
    private synchronized void watchDocuments() {
        if (documentsWatched) return;
        documentsWatched = true;
        Document.addGlobalListener(new DocumentListener() {
            @Override public void beforeDocumentChange(DocumentEvent event) { fireTreeChange(event, true); }

            @Override public void documentChanged(DocumentEvent event) { fireTreeChange(event, false); }
        }, project);
    }

    private void fireTreeChange(DocumentEvent documentEvent, boolean before) {
        PsiFile file = findFile(FileDocumentManager.getInstance().getFile(documentEvent.getDocument()));
        if (file == null || treeListeners.isEmpty()) return;
        PsiTreeChangeEvent event = new PsiTreeChangeEvent(this, file);
        for (PsiTreeChangeListener l : treeListeners) {
            // Only whole-file children events are sent here; the platform also reports added,
            // removed and replaced children.
            if (before) l.beforeChildrenChange(event);
            else l.childrenChanged(event);
        }
    }
}
