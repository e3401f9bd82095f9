/*
 * After a project opens, checks its open editors on the EDT and closes stale `.ohosdisasm` tabs. A
 * tab is closed if no debug process is stored on it under DisassemblyEditorKeys.DEBUG_PROCESS. It
 * is also closed if it is not a LightVirtualFile, its path contains `/.idea/`, and that path is
 * not an existing file on disk.
 */
package org.lorvenor.kmp.tools.ohos.debugger.debugui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

import java.io.File

import org.lorvenor.kmp.tools.ohos.debugger.LLDBDebugProcess
import org.lorvenor.kmp.tools.ohos.debugger.disassembly.DisassemblyEditorKeys

/**
 * 项目打开后关闭已失效的 Harmony 反汇编 Tab：
 * - 未绑定 [LLDBDebugProcess] 的；
 * - 非 LightVirtualFile、位于 `.idea` 下且磁盘文件已不存在的。
 */
class CloseStaleHarmonyDisassemblyEditorsActivity : ProjectActivity {

    companion object {
        private val LOG = Logger.getInstance(CloseStaleHarmonyDisassemblyEditorsActivity::class.java)
    }

    override suspend fun execute(project: Project) {
        // Loaded by name; if the class cannot be found, every file counts as non-light in the
        // orphan check.
        val lightVirtualFile =
            try {
                Class.forName("com.intellij.openapi.vfs.LightVirtualFile")
            } catch (_: ClassNotFoundException) {
                null
            }
        // Editor access runs later on the EDT, and the project may be disposed before the queued
        // task runs.
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            try {
                val fem = FileEditorManager.getInstance(project)
                for (file in fem.openFiles) {
                    if (!"ohosdisasm".equals(file.extension, ignoreCase = true)) continue
                    val attachedProcess = file.getUserData(DisassemblyEditorKeys.DEBUG_PROCESS)
                    val orphanHarmonyDisasmFile =
                        (lightVirtualFile == null || !lightVirtualFile.isInstance(file)) &&
                            file.path.contains("/.idea/") &&
                            !File(file.path).isFile
                    // Either condition is enough to close the tab; a failure closing one file is
                    // ignored so the loop goes on to the other files.
                    if (attachedProcess == null || orphanHarmonyDisasmFile) {
                        runCatching { fem.closeFile(file) }
                    }
                }
            } catch (t: Throwable) {
                LOG.warn("CloseStaleHarmonyDisassemblyEditorsActivity: ${t.message}")
            }
        }
    }
}
