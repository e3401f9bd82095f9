/*
 * Maps source positions between the IDE and LLDB in both directions. Outbound, a breakpoint's IDE
 * path is passed through unchanged and its 0-based line becomes 1-based. Inbound,
 * parseSourcePosition resolves an LLDB path through findVirtualFile and turns the line back to
 * 0-based. Resolution tries the exact path, then a filesystem refresh, then a cache keyed by bare
 * file name, then the project file-name index. The exact-path, refresh and index steps all write
 * into that cache, so later stops that report only a file name skip the index query. The map is
 * concurrent because it is written both by lookups on pooled threads and by
 * rememberLldbPathToIdeFile.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException

/**
 * 处理源码位置映射：
 * IDE（XDebugger / VirtualFile.path）与 LLDB 后端路径往往不一致，
 * 故以 [getBreakpointPath] 与 [getBreakpointLine] 为清晰边界。
 */
class LLDBPositionMapper(private val project: Project) {
    companion object {
        private val LOG = Logger.getInstance(LLDBPositionMapper::class.java)
    }

    /**
     * LLDB stop 事件里常见「只有文件名、无目录」的 path（如 `MainDemo.ets`）。
     * 缓存短名 → IDE VirtualFile，避免后续 stop 重复扫描项目。
     */
    private val lldbShortFileNameToIdeFile = ConcurrentHashMap<String, VirtualFile>()

    /**
     * 断点命中 / 栈帧之类的 stop 事件里，LLDB 往往只给出**文件名**（无目录），
     * 例如 `MainDemo.ets`。此时无法仅凭路径打开源码；
     * 这里记录「短名」对应的 IDE 侧文件，供 [findVirtualFile] 在后续 stop 解析里使用。
     */
    fun rememberLldbPathToIdeFile(lldbFilePath: String, ideFile: VirtualFile) {
        // The key is the text after the last '/', so "/a/b/MainDemo.ets" and "MainDemo.ets" share
        // one entry, and a later call for the same short name replaces the earlier file.
        val shortName = lldbFilePath.substringAfterLast('/').trim()
        // A path ending in '/' gives an empty name and is ignored, as is a file that is no longer
        // valid.
        if (shortName.isEmpty() || !ideFile.isValid) return
        lldbShortFileNameToIdeFile[shortName] = ideFile
        LOG.debug("short-name cache: $shortName -> ${ideFile.path}")
    }

    /**
     * Cache writer used by findVirtualFileImpl after the exact-path, refresh or index step
     * succeeds. Unlike rememberLldbPathToIdeFile, it refuses names without a dot: "MainDemo.ets"
     * is stored, but "Makefile" is not.
     */
    private fun rememberResolvedMapping(lldbRequestedPath: String, resolved: VirtualFile) {
        if (!resolved.isValid) return
        val shortName = lldbRequestedPath.substringAfterLast('/').trim()
        if (shortName.isEmpty()) return
        // 仅缓存带扩展名的短名
        if (!shortName.contains('.')) return
        lldbShortFileNameToIdeFile[shortName] = resolved
    }

    /**
     * 从 IDE [XSourcePosition] 读取断点路径。
     */
    fun getBreakpointPath(sourcePosition: XSourcePosition): String {
        // No translation is applied; the backend receives the IDE's own absolute path.
        val path = sourcePosition.file.path
        LOG.info("IDE path: $path")
        return path
    }

    /**
     * LLDB 行号为 1-based；[XSourcePosition.getLine] 为 0-based。
     */
    fun getBreakpointLine(sourcePosition: XSourcePosition): Int {
        val lldbLine = sourcePosition.line + 1
        LOG.info("IDE line: ${sourcePosition.line} -> LLDB line: $lldbLine")
        return lldbLine
    }

    /**
     * 将 LLDB 返回的文件路径和行号映射到 IDE 中的 SourcePosition
     *
     * @param filePath LLDB 返回的文件路径
     * @param line LLDB 返回的行号（1-based）
     * @return IDE 中的 XSourcePosition，如果找不到则返回 null
     */
    fun parseSourcePosition(filePath: String, line: Int): XSourcePosition? {
        LOG.debug("parseSourcePosition lldbPath=\"$filePath\" lldbLine=$line")
        // LLDB path -> IDE VirtualFile，找不到则返回 null
        val virtualFile = findVirtualFile(filePath) ?: run {
            LOG.debug("parseSourcePosition: unresolved lldb path=\"$filePath\" line=$line (no project VirtualFile)")
            return null
        }

        val line = line - 1
        if (line < 0) return null
        val position = XDebuggerUtil.getInstance().createPosition(virtualFile, line)
        LOG.debug("parseSourcePosition OK ideFile=${virtualFile.path} ideLine=$line")
        return position
    }

    /**
     * 在项目中查找虚拟文件
     */
    fun findVirtualFile(filePath: String): VirtualFile? {
        // In unit-test mode the lookup runs directly on the caller's thread, with no executor hop.
        val application = ApplicationManager.getApplication()
        if (application.isUnitTestMode) {
            return findVirtualFileImpl(filePath)
        }
        // 在应用线程池中执行查找，并等待其结果
        val future = CompletableFuture.supplyAsync(
            { findVirtualFileImpl(filePath) },
            AppExecutorUtil.getAppExecutorService(),
        )
        // Blocks the caller until the pooled lookup finishes. On interrupt, the interrupt flag is
        // restored and null is returned; an exception thrown by the lookup arrives wrapped in
        // ExecutionException, is logged with its cause, and also yields null.
        return try {
            future.get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            LOG.warn("findVirtualFile interrupted: $filePath", e)
            null
        } catch (e: ExecutionException) {
            LOG.error("findVirtualFile failed (async): $filePath", e.cause ?: e)
            null
        }
    }

    /**
     * Tries four sources in order and returns the first hit: exact path, the same path after a
     * filesystem refresh, the short-name cache, and the project file-name index.
     */
    private fun findVirtualFileImpl(filePath: String): VirtualFile? {
        LOG.debug("findVirtualFile: $filePath")

        // 先尝试直接按路径查找
        var file = LocalFileSystem.getInstance().findFileByPath(filePath)
        if (file != null) {
            LOG.debug("findVirtualFile: direct path -> ${file.path}")
            rememberResolvedMapping(filePath, file)
            return file
        }

        // 直接刷新并再次查找
        LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)
        // Looks the path up again after the refresh, so a file created on disk since the VFS last
        // saw it can still be found.
        file = LocalFileSystem.getInstance().findFileByPath(filePath)
        if (file != null) {
            LOG.debug("findVirtualFile: after refresh -> ${file.path}")
            rememberResolvedMapping(filePath, file)
            return file
        }

        // LLDB 常仅给出文件名（无路径），如 MainDemo.ets；先查短名缓存，再按文件名到项目索引里查找
        val fileName = filePath.substringAfterLast('/')
        // A cache hit is returned without being stored again; a stale (invalid) entry is skipped
        // and stays in the map until a later resolution overwrites it.
        lldbShortFileNameToIdeFile[fileName]?.let { cached ->
            if (cached.isValid) {
                LOG.debug("findVirtualFile: short-name cache $fileName -> ${cached.path}")
                return cached
            }
        }
        // The index is skipped while the project is indexing (dumb mode) and when the name is
        // blank, for example for "dir/".
        if (fileName.isNotBlank() && !DumbService.isDumb(project)) {
            val byName = try {
                ReadAction.compute<VirtualFile?, Throwable> {
                    val scope = GlobalSearchScope.projectScope(project)
                    val candidates = FilenameIndex.getVirtualFilesByName(fileName, scope).toList()
                    // When several project files share the name, the one with the
                    // lexicographically smallest path wins, so "/p/a/MainDemo.ets" is chosen over
                    // "/p/b/MainDemo.ets"; the choice depends only on the paths and is the same on
                    // every call.
                    candidates.minByOrNull { it.path }
                }
            } catch (e: Exception) {
                // An index failure is only logged; resolution falls through to null rather than
                // raising an exception.
                LOG.warn("FilenameIndex failed: ${e.message}")
                null
            }
            if (byName != null) {
                LOG.debug("findVirtualFile: FilenameIndex '$fileName' -> ${byName.path}")
                rememberResolvedMapping(filePath, byName)
                return byName
            }
        }

        LOG.debug("findVirtualFile: unresolved lldb path=\"$filePath\" (not under project / FilenameIndex)")
        return null
    }
}
