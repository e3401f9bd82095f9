/*
 * Keeps IDE line breakpoints in step with an LLDB session reached through process.serviceWrapper,
 * keying every breakpoint as "file path:1-based line". registeredBreakpoints holds each known line
 * breakpoint, enabled or not. breakpointIds holds the IDs LLDB has confirmed. pendingBreakpoints
 * caches enabled breakpoints seen before the connection reached CONNECTED. Single changes go
 * through registerBreakpoint, onIdeBreakpointChanged and unregisterBreakpoint, while
 * syncAllBreakpointsFromProject clears all three collections and rebuilds them from the project's
 * breakpoint manager. Sending goes through syncBreakpointToLldb, which tries candidate paths in
 * turn and reports verified or invalid to the debug session through invokeLater.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * LLDB 断点转换器和管理器
 *
 * 职责：
 * 1. 管理 XLineBreakpoint 和 LLDB 断点的映射
 * 2. 在 LLDB 连接就绪后将断点同步到 LLDB
 * 3. 监听 IDE 断点变化并同步到 LLDB
 */
class LLDBBreakpointHandler(
    private val process: LLDBDebugProcess
) {
    companion object {
        private val LOG = Logger.getInstance(LLDBBreakpointHandler::class.java)

        /**
         * Returns the last path element, e.g. "/p/src/A.kt" gives "A.kt"; if Paths.get throws on
         * the string, it splits on slashes by hand instead. The result is empty when the path has
         * no file name element.
         */
        private fun kotlinSourceBasename(filePath: String): String =
            try {
                Paths.get(filePath).fileName?.toString().orEmpty()
            } catch (e: Exception) {
                filePath.replace('\\', '/').substringAfterLast('/')
            }

        /** 项目根下的相对路径（用于在 commonMain 与 ohosArm64Main 之间映射路径） */
        private fun relativizeToProjectRoot(filePath: String, projectBasePath: String): String? {
            // A blank base path, a file outside the base, or any path exception all give null,
            // which callers turn into an empty string. Example: base "/proj" and file
            // "/proj/shared/src/commonMain/A.kt" give "shared/src/commonMain/A.kt".
            if (projectBasePath.isBlank()) return null
            return try {
                val base = Paths.get(projectBasePath).toAbsolutePath().normalize()
                val file = Paths.get(filePath).toAbsolutePath().normalize()
                if (file.startsWith(base)) {
                    base.relativize(file).toString().replace('\\', '/')
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

        private fun withForwardSlashes(p: String): String = p.replace('\\', '/')
    }
    
    /**
     * 已注册的 XLineBreakpoint
     */
    private val registeredBreakpoints = ConcurrentHashMap<String, XLineBreakpoint<XBreakpointProperties<*>>>()

    /** LLDB 上已确认的断点 ID，与 registeredBreakpoints 同 key */
    private val breakpointIds = ConcurrentHashMap<String, Int>()

    /**
     * 缓存的断点（当 LLDB 未就绪时）
     */
    private val pendingBreakpoints = CopyOnWriteArrayList<XLineBreakpoint<XBreakpointProperties<*>>>()
    
    /**
     * 注册断点：若 LLDB 未就绪则仅缓存。
     * 使用 ConnectionState.CONNECTED 判断真正就绪。
     */
    fun registerBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
        LOG.info("=== registerBreakpoint ===")
        val sourcePosition = breakpoint.sourcePosition
        if (sourcePosition == null) {
            LOG.warn("sourcePosition is null, skip")
            return
        }
        val filePath = sourcePosition.file.path
        // The IDE line is 0-based and LLDB gets it 1-based, so index 9 becomes 10. Every key uses
        // the 1-based line, so findBreakpoint must be called with 1-based lines too.
        val line = breakpoint.line + 1
        val key = "$filePath:$line"
        LOG.info("breakpoint: $key")

        // Stored before the enabled check, so disabled breakpoints are still returned by
        // getXBreakpoints and findBreakpoint.
        registeredBreakpoints[key] = breakpoint

        // 未启用的断点不下发 LLDB
        if (!breakpoint.isEnabled) {
            LOG.info("breakpoint disabled, skip LLDB registration: $key")
            return
        }

        val serviceWrapper = process.serviceWrapper
        // Ready needs both an open connection and the CONNECTED state. An open connection in any
        // other state still counts as not ready.
        val isReady = serviceWrapper.isConnected() &&
            serviceWrapper.connectionState == LLDBServiceWrapper.ConnectionState.CONNECTED
        if (!isReady) {
            LOG.info("LLDB not ready, cache breakpoint: $key")
            // Added without a duplicate check, unlike onIdeBreakpointChanged, so repeated calls
            // before connecting can cache the same breakpoint more than once.
            pendingBreakpoints.add(breakpoint)
            return
        }
        syncBreakpointToLldb(breakpoint, filePath, line, key)
    }
    
    /**
     * 按多种路径尝试向 LLDB 下发单个断点，并在 invokeLater 中更新 IDE 状态
     */
    private fun syncBreakpointToLldb(
        breakpoint: XLineBreakpoint<XBreakpointProperties<*>>,
        filePath: String,
        line: Int,
        key: String,
        callback: () -> Unit = {}
    ) {
        LOG.info("=== sync breakpoint to LLDB: $key ===")
        val serviceWrapper = process.serviceWrapper

        val fileName = kotlinSourceBasename(filePath)
        val projectBasePath = process.debugSession.project.basePath.orEmpty()
        val relativePath = relativizeToProjectRoot(filePath, projectBasePath).orEmpty()

        val isKotlinFile = fileName.endsWith(".kt", ignoreCase = true)
        // Every occurrence of "commonMain" in the relative path is replaced. This lets a
        // breakpoint in shared code be matched against the ohosArm64Main source path LLDB may
        // know.
        val ohosArm64Relative = if (relativePath.contains("commonMain")) {
            relativePath.replace("commonMain", "ohosArm64Main")
        } else {
            null
        }
        val ohosArm64FullPath = if (ohosArm64Relative != null && projectBasePath.isNotEmpty()) {
            try {
                Paths.get(projectBasePath).resolve(ohosArm64Relative).normalize().toString()
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        val ohosArm64FullForward = ohosArm64FullPath?.let { withForwardSlashes(it) }

        // 优先全路径与相对路径映射，最后才用仅 basename
        val fallbackPaths = if (isKotlinFile) {
            // Candidates run from most to least specific. For "/proj/shared/src/commonMain/A.kt"
            // the order is: the full path, the relative path,
            // "/proj/shared/src/ohosArm64Main/A.kt", "shared/src/ohosArm64Main/A.kt", then "A.kt".
            // The forward-slash variants appear only when they differ, and nulls, blanks and
            // duplicates are dropped.
            listOf(
                filePath,
                if (withForwardSlashes(filePath) != filePath) withForwardSlashes(filePath) else null,
                relativePath.takeIf { it.isNotEmpty() },
                ohosArm64FullPath,
                if (ohosArm64FullForward != null && ohosArm64FullForward != ohosArm64FullPath) ohosArm64FullForward else null,
                ohosArm64Relative,
                fileName
            ).filterNotNull().filter { it.isNotBlank() }.distinct()
        } else {
            // Non-Kotlin files get a single attempt with the path as given.
            listOf(filePath)
        }
        
        for ((attemptIndex, pathToTry) in fallbackPaths.withIndex()) {
            if (attemptIndex > 0) {
                LOG.info("try path #${attemptIndex + 1}: $pathToTry")
            }
            serviceWrapper.setBreakpoint(pathToTry, line) { success, breakpointId ->
                if (success) {
                    LOG.info("breakpoint set: $pathToTry:$line, ID=$breakpointId")
                    if (breakpointId != null) {
                        breakpointIds[key] = breakpointId
                        // A condition is sent only when it is non-blank. Clearing an old condition
                        // is left to onIdeBreakpointChanged.
                        getBreakpointCondition(breakpoint)?.takeIf { it.isNotBlank() }?.let { cond ->
                            serviceWrapper.setBreakpointCondition(breakpointId, cond)
                        }
                    }
                    // Session state is changed on the UI thread, and the callback runs there after
                    // verification.
                    ApplicationManager.getApplication().invokeLater {
                        process.debugSession.setBreakpointVerified(breakpoint)
                        callback()
                    }
                }
            }
            // 已拿到断点 ID 即视为下发成功
            if (breakpointIds.containsKey(key)) return
        }
        
        LOG.warn("all path attempts failed: $key")
        ApplicationManager.getApplication().invokeLater {
            // Reached after every candidate has been tried without an ID being recorded for the
            // key. The callback still runs, so syncAllBreakpointsFromProject's countdown also
            // advances on failure.
            process.debugSession.setBreakpointInvalid(breakpoint, "LLDB could not resolve source path")
            callback()
        }
    }
    
    /**
     * 从项目中同步所有断点到 LLDB
     * 把 BreakpointManager 中所有已启用断点下发到 LLDB
     */
    fun syncAllBreakpointsFromProject(callback: () -> Unit = {}) {
        LOG.info("=== sync all project breakpoints to LLDB ===")
        
        val project = process.debugSession.project
        val breakpointManager = XDebuggerManager.getInstance(project).breakpointManager
        
        // 清空本地缓存
        registeredBreakpoints.clear()
        pendingBreakpoints.clear()
        breakpointIds.clear()
        
        // 获取所有行断点，仅保留 Kotlin 源码，此处不按 isEnabled() 过滤
        val allLineBreakpoints = breakpointManager.allBreakpoints
            .filterIsInstance<XLineBreakpoint<XBreakpointProperties<*>>>()
            .filter { bp ->
                val pos = bp.sourcePosition ?: return@filter false
                // Only line breakpoints in .kt files are kept. Breakpoints in other files are
                // neither registered nor sent here.
                pos.file.path.endsWith(".kt", ignoreCase = true)
            }

        val enabledCount = allLineBreakpoints.count { it.isEnabled }
        LOG.info("breakpoint count: ${allLineBreakpoints.size} (enabled: $enabledCount)")
        
        // 先把所有已配置断点登记到 registeredBreakpoints
        for (bp in allLineBreakpoints) {
            val sourcePosition = bp.sourcePosition ?: continue
            val key = "${sourcePosition.file.path}:${bp.line + 1}"
            registeredBreakpoints[key] = bp
        }

        // 仅将已启用的断点下发到 LLDB
        val enabledBreakpoints = allLineBreakpoints.filter { it.isEnabled }
        // With nothing to send, the callback runs at once on the calling thread.
        if (enabledBreakpoints.isEmpty()) {
            callback()
            return
        }

        // Counts down once per enabled breakpoint, and the callback fires when it reaches zero.
        // Decrements from syncBreakpointToLldb run inside invokeLater on the UI thread.
        var remaining = enabledBreakpoints.size
        for (bp in enabledBreakpoints) {
            val sourcePosition = bp.sourcePosition
            // Guard only: allLineBreakpoints already excludes breakpoints without a source
            // position, but the count must still drop so the callback is not lost.
            if (sourcePosition == null) {
                remaining--
                if (remaining == 0) callback()
                continue
            }
            val filePath = sourcePosition.file.path
            val line = bp.line + 1
            val key = "$filePath:$line"
            syncBreakpointToLldb(bp, filePath, line, key) {
                remaining--
                if (remaining == 0) {
                    LOG.info("all breakpoints synced")
                    callback()
                }
            }
        }
    }
    
    /**
     * 从 LLDB 移除已确认的断点；未连接时仅清除本地记录的断点 ID
     */
    private fun removeLldbBreakpointForKey(key: String) {
        val serviceWrapper = process.serviceWrapper
        // Only isConnected is checked here, not the CONNECTED state. When disconnected the ID is
        // simply forgotten, with no request sent to LLDB.
        if (serviceWrapper.isConnected()) {
            breakpointIds.remove(key)?.let { breakpointId ->
                serviceWrapper.removeBreakpoint(breakpointId) {
                    LOG.info("LLDB breakpoint removed: $key (ID=$breakpointId)")
                }
            }
        } else {
            breakpointIds.remove(key)
        }
    }

    /**
     * IDE 侧断点变化时同步到 LLDB。
     * 禁用则移除；启用时若已下发则只更新条件表达式，否则下发断点。
     */
    fun onIdeBreakpointChanged(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>) {
        val pos = breakpoint.sourcePosition ?: return
        val filePath = pos.file.path
        val line = breakpoint.line + 1
        val key = "$filePath:$line"

        // The entry is refreshed before the enabled check, so a disabled breakpoint stays
        // registered after its LLDB copy is removed.
        registeredBreakpoints[key] = breakpoint

        if (!breakpoint.isEnabled) {
            LOG.info("breakpoint disabled (IDE change), remove from LLDB: $key")
            pendingBreakpoints.remove(breakpoint)
            removeLldbBreakpointForKey(key)
            return
        }

        val serviceWrapper = process.serviceWrapper
        val isReady = serviceWrapper.isConnected() &&
            serviceWrapper.connectionState == LLDBServiceWrapper.ConnectionState.CONNECTED
        // While not ready, the breakpoint is cached once. The contains check keeps repeated
        // changes from adding duplicates.
        if (!isReady) {
            if (!pendingBreakpoints.contains(breakpoint)) {
                pendingBreakpoints.add(breakpoint)
            }
            return
        }

        // A breakpoint that already has an LLDB ID is not set again; its condition is sent, and a
        // missing one is sent as an empty string.
        breakpointIds[key]?.let { id ->
            serviceWrapper.setBreakpointCondition(id, getBreakpointCondition(breakpoint)?.trim().orEmpty())
            return
        }

        syncBreakpointToLldb(breakpoint, filePath, line, key)
    }

    /**
     * 取消注册断点
     */
    fun unregisterBreakpoint(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>, temporary: Boolean) {
        LOG.info("=== unregister breakpoint ===")
        val sourcePosition = breakpoint.sourcePosition ?: run {
            LOG.warn("sourcePosition is null, skip")
            return
        }
        val filePath = sourcePosition.file.path
        val line = breakpoint.line + 1
        val key = "$filePath:$line"
        
        // The temporary flag is not used; the breakpoint is always dropped from all three
        // collections.
        registeredBreakpoints.remove(key)
        pendingBreakpoints.remove(breakpoint)
        removeLldbBreakpointForKey(key)
    }
    
    /**
     * 获取所有注册的 XLineBreakpoint（已启用与已停用的行断点）。
     */
    fun getXBreakpoints(): Set<XLineBreakpoint<XBreakpointProperties<*>>> {
        // Returns a snapshot copy, so later registrations do not change the returned set.
        return registeredBreakpoints.values.toSet()
    }
    
    /**
     * 通过文件路径和行号查找 XLineBreakpoint
     */
    fun findBreakpoint(filePath: String, line: Int): XLineBreakpoint<XBreakpointProperties<*>>? {
        // 首先尝试精确匹配
        val exactKey = "$filePath:$line"
        // An exact hit needs the same path string and a 1-based line.
        registeredBreakpoints[exactKey]?.let { return it }
        
        // 仅匹配「完整文件名 : 行」，例如 ":PathUtil.kt:65"
        val fileName = kotlinSourceBasename(filePath)
        for ((key, breakpoint) in registeredBreakpoints) {
            when {
                // Matching on "/name:line" keeps "MyPathUtil.kt" from matching "PathUtil.kt". When
                // two registered files share a name, the one returned depends on ConcurrentHashMap
                // iteration order.
                key.endsWith("/$fileName:$line") ||
                    key.endsWith(":$fileName:$line") ||
                    key == "$fileName:$line" -> return breakpoint
            }
        }
        
        return null
    }
    
    /**
     * 通过反射获取断点条件表达式
     */
    fun getBreakpointCondition(breakpoint: XLineBreakpoint<XBreakpointProperties<*>>): String? {
        return try {
            // 尝试使用反射调用 getConditionExpression
            val method = breakpoint.javaClass.getMethod("getConditionExpression")
            val expr = method.invoke(breakpoint)
            
            // 尝试获取 expression 字符串
            if (expr != null) {
                try {
                    val exprMethod = expr.javaClass.getMethod("getExpression")
                    // A non-String result from getExpression becomes null rather than throwing.
                    exprMethod.invoke(expr) as? String
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        } catch (e: NoSuchMethodException) {
            null
        } catch (e: Exception) {
            LOG.warn("failed to read breakpoint condition: ${e.message}")
            null
        }
    }
}
