/*
 * For each VFS event batch, reads the text of every tracked Harmony config file under the OHOS
 * project that had a content change. That text goes to ConfigChangeTracker, which also receives
 * editor saves from OhosConfigFileSaveListener.
 */
package org.lorvenor.kmp.tools.ohos.sync.listeners

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import org.lorvenor.kmp.tools.ohos.sync.OhosHarmonyConfigFilenames
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import org.lorvenor.kmp.tools.ohos.sync.editor.ConfigChangeTracker

/**
 * VFS 内容变更时检测 Harmony 配置文件比对差异。
 */
class OhosProjectFileListener(private val project: Project) : BulkFileListener {

    companion object {
        private val LOG = Logger.getInstance(OhosProjectFileListener::class.java)
    }

    override fun after(events: List<VFileEvent>) {
        // The project path is checked once per batch. When it does not resolve, the whole batch is
        // ignored and an info line is logged.
        if (OhosProjectPath.getOhosProjectPath(project) == null) {
            LOG.info("VFS listener: ohosProjectPath is null, skipping")
            return
        }

        val tracker = ConfigChangeTracker.getInstance(project)
        for (event in events) {
            // Creation, deletion, rename and move events are skipped, and only content changes are
            // considered.
            if (event !is VFileContentChangeEvent) continue
            val file = event.file
            if (!OhosHarmonyConfigFilenames.isTracked(file.name)) continue
            if (!OhosProjectPath.isVirtualFileUnderOhosProject(project, file)) {
                LOG.info("VFS listener: file ${file.name} not under OHOS root: ${file.path}")
                continue
            }

            // A read failure is logged and skips only that file, and the rest of the batch
            // continues.
            val current = try {
                LoadTextUtil.loadText(file).toString()
            } catch (e: Exception) {
                LOG.warn("VFS listener: could not read ${file.path}: ${e.message}")
                continue
            }

            // Only the log line depends on the boolean the tracker returns.
            if (tracker.considerHarmonyConfigTextChange(file.path, file.name, current)) {
                LOG.info("VFS detected config file content change: ${file.name} (${file.path})")
            }
        }
    }
}
