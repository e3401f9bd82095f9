/*
 * Before an editor document is written to disk, compares its text with the current disk contents
 * for tracked Harmony config file names under the OHOS project. Both texts are normalized the same
 * way, and the document text goes to ConfigChangeTracker only when they differ.
 */
package org.lorvenor.kmp.tools.ohos.sync.listeners

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.OhosHarmonyConfigFilenames
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import org.lorvenor.kmp.tools.ohos.sync.editor.ConfigChangeTracker

/**
 * Harmony 配置文件在编辑器中被保存时检测变更。
 */
class OhosConfigFileSaveListener(private val project: Project) : FileDocumentManagerListener {

    companion object {
        private val LOG = Logger.getInstance(OhosConfigFileSaveListener::class.java)
    }

    override fun beforeDocumentSaving(document: Document) {
        val virtualFile = FileDocumentManager.getInstance().getFile(document) ?: return
        // The cheap name check runs before the path lookup.
        if (!OhosHarmonyConfigFilenames.isTracked(virtualFile.name)) return
        if (!OhosProjectPath.isVirtualFileUnderOhosProject(project, virtualFile)) return

        // If the disk file cannot be read, the save passes with no tracker call.
        val diskText = try {
            LoadTextUtil.loadText(virtualFile).toString()
        } catch (e: Exception) {
            return
        }
        val normDoc = ConfigChangeTracker.normalizeHarmonyConfigText(document.text)
        val normDisk = ConfigChangeTracker.normalizeHarmonyConfigText(diskText)
        // Saving an unchanged buffer, or one differing only in ways the normalization drops,
        // produces no tracker call.
        if (normDoc == normDisk) {
            LOG.info("Harmony config save: buffer matches disk, skip tracker: ${virtualFile.name} (${virtualFile.path})")
            return
        }

        LOG.info("Config file save detected (content differs from disk): ${virtualFile.name} (${virtualFile.path})")
        // The raw document text is passed here, not the normalized form.
        ConfigChangeTracker.getInstance(project).considerHarmonyConfigTextChange(
            virtualFile.path,
            virtualFile.name,
            document.text,
        )
    }
}
