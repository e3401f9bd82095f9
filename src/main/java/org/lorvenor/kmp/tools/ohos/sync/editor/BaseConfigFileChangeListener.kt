package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiTreeChangeEvent
import com.intellij.psi.PsiTreeChangeListener
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import java.util.concurrent.ConcurrentHashMap

/**
 * Abstract base class for PSI change listeners on HarmonyOS configuration files.
 *
 * Detects changes in PSI (e.g. user added a library to build-profile.json5) and reports
 * them to [ConfigChangeTracker] so the user knows a re-sync is needed.
 *
 * Subclasses only need to declare which file names they watch.
 */
abstract class BaseConfigFileChangeListener(
    protected val project: Project
) : PsiTreeChangeListener {

    companion object {
        private val LOG: Logger = Logger.getInstance(BaseConfigFileChangeListener::class.java)
    }

    /**
     * Pre-edit text per file, keyed by virtual file path (or file name when the file has none).
     * Comparing against it detects edits that were reverted.
     */
    private val originalContents = ConcurrentHashMap<String, String>()

    /** Subclasses return the set of file names they watch (e.g. "build-profile.json5"). */
    protected abstract val watchedFileNames: Set<String>

    /**
     * A file counts only if its name is watched and it has a virtual file under the OHOS project.
     * Files held only in memory are ignored.
     */
    private fun isTargetFile(psiFile: PsiFile?): Boolean {
        if (psiFile == null) return false
        val name = psiFile.name
        if (name !in watchedFileNames) return false
        val vFile = psiFile.virtualFile ?: return false
        return OhosProjectPath.isVirtualFileUnderOhosProject(project, vFile)
    }

    private fun filePath(psiFile: PsiFile): String {
        // Use virtual file path when available, otherwise the file name.
        return psiFile.virtualFile?.path ?: psiFile.name
    }

    private fun getPsiFileContent(psiFile: PsiFile): String = psiFile.text ?: ""

    override fun beforeChildrenChange(event: PsiTreeChangeEvent) {
        val psiFile = event.file ?: return
        if (!isTargetFile(psiFile)) return

        val path = filePath(psiFile)
        // Only the first before-event for a path stores a snapshot, so later edits keep comparing
        // against the original text.
        if (!originalContents.containsKey(path)) {
            originalContents[path] = getPsiFileContent(psiFile)
        }
    }

    override fun childrenChanged(event: PsiTreeChangeEvent) {
        val psiFile = event.file ?: return
        if (!isTargetFile(psiFile)) return

        val path = filePath(psiFile)
        val newContent = getPsiFileContent(psiFile)
        val original = originalContents[path]

        // The text is back to the snapshot, so the edit was undone and the changed mark is
        // dropped.
        if (original != null && original == newContent) {
            ConfigChangeTracker.getInstance(project).removeChanged(path, newContent)
            return
        }

        if (original == null) {
            // If this PSI text matches what is currently on disk, treat it as baseline,
            // not a user change.
            val vFile = psiFile.virtualFile
            if (vFile != null) {
                // A failed disk read counts as a mismatch and falls through to reporting the
                // change.
                val diskText = try {
                    LoadTextUtil.loadText(vFile).toString()
                } catch (e: Exception) {
                    null
                }
                if (diskText != null &&
                    ConfigChangeTracker.normalizeHarmonyConfigText(diskText) ==
                    ConfigChangeTracker.normalizeHarmonyConfigText(newContent)
                ) {
                    originalContents[path] = newContent
                    return
                }
            }
            ConfigChangeTracker.getInstance(project).considerHarmonyConfigTextChange(path, psiFile.name, newContent)
            // The reported text becomes the snapshot, so returning to exactly this text later
            // removes the mark.
            originalContents[path] = newContent
            return
        }

        // The snapshot stays at the pre-edit text. The tracker then skips this text if it matches
        // what was last reported.
        ConfigChangeTracker.getInstance(project).considerHarmonyConfigTextChange(path, psiFile.name, newContent)
    }

    /**
     * Takes the current PSI text as the new baseline without checking the watched names.
     */
    fun resetSnapshot(psiFile: PsiFile) {
        val path = filePath(psiFile)
        originalContents[path] = getPsiFileContent(psiFile)
    }

    fun clearSnapshots() {
        originalContents.clear()
    }

    override fun beforeChildAddition(event: PsiTreeChangeEvent) {}

    override fun beforeChildRemoval(event: PsiTreeChangeEvent) {}

    override fun beforeChildReplacement(event: PsiTreeChangeEvent) {}

    override fun beforeChildMovement(event: PsiTreeChangeEvent) {}

    override fun beforePropertyChange(event: PsiTreeChangeEvent) {}

    override fun childAdded(event: PsiTreeChangeEvent) {}

    override fun childRemoved(event: PsiTreeChangeEvent) {}

    override fun childReplaced(event: PsiTreeChangeEvent) {}

    override fun childMoved(event: PsiTreeChangeEvent) {}

    override fun propertyChanged(event: PsiTreeChangeEvent) {}
}
