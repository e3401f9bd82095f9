/*
 * Drives a native LLDB session for one debug process through LLDBNativeWrapper and owns its
 * debugger handle, process handle and current-thread handle. The expected order is: start creates
 * the debugger and fires onConnected; startup scripts and commands run; attachToProcess sets the
 * process handle; startEventLoop forwards stop events to the listener on a daemon thread; dispose
 * stops the loop, detaches, releases value handles and destroys the debugger. Variables are cached
 * in two layers guarded by variablesRequestLock: a 200 ms whole-frame list, and a single page with
 * in-flight request merging. clearVariablesCache wipes both layers and bumps variableTreeEpoch, so
 * a request carrying an older epoch reports stale instead of returning old data. A frame-selection
 * cache keyed by epoch, thread handle and frame index avoids repeated native frame selection.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import org.lorvenor.kmp.tools.ohos.debugger.jni.EvaluationResult
import org.lorvenor.kmp.tools.ohos.debugger.jni.LLDBNativeWrapper
import org.lorvenor.kmp.tools.ohos.debugger.jni.ThreadInfo
import org.lorvenor.kmp.tools.ohos.debugger.jni.VariableInfo
import java.io.File
import java.net.JarURLConnection
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.Locale

/** 展开子变量时过滤掉的 Kotlin/Native 噪声字段。 */
internal val KOTLIN_NATIVE_TREE_NOISE_FIELDS: Set<String> = setOf(
    "typeInfoOrMeta_",
    "\$exMap\$", "\$registry\$", "\$preserved\$",
)

/**
 * LLDB 服务封装（JNI 版本）
 */
class LLDBServiceWrapper(private val debugProcess: LLDBDebugProcess) : Disposable {

    companion object {
        private val LOG = Logger.getInstance(LLDBServiceWrapper::class.java)
    }

    // start moves the state to CONNECTING, then to CONNECTED on a non-zero debugger handle or to
    // FAILED on a zero handle or an exception; nothing in this class sets it back to DISCONNECTED.
    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        FAILED
    }

    // Each value maps to exactly one native step call in resumeThread, where a null option means a
    // plain continue.
    enum class StepOption {
        Over,
        Into,
        Out,
        InstructionInto,   // 指令步入
        InstructionOver    // 指令步过
    }
    
    // Zero means there is no native debugger, either before start succeeds or after dispose;
    // handleInterpreterCommand, clearVariablesCache and runInterpreterLine check for zero before
    // making any native call.
    @Volatile
    var debuggerHandle: Long = 0L
        private set
    
    // Set by attachToProcess, which writes 0 on failure, and reset to 0 in dispose. Continue,
    // step, thread and disassembly calls return false or empty on 0, and the event loop exits once
    // it reads 0.
    @Volatile
    var processHandle: Long = 0L
        private set
    
    @Volatile
    var connectionState: ConnectionState = ConnectionState.DISCONNECTED
        private set
    
    // Only stored by setCurrentThreadId and printed in resumeThread's log; native calls use
    // currentThreadHandle instead.
    @Volatile
    var currentThreadId: Int? = null
        private set
    
    // Native thread handle used for steps, stack traces, variables, evaluation and disassembly. It
    // is fetched lazily by getOrFetchCurrentThreadHandle and replaced by updateCurrentThreadHandle
    // or by a successful step with an explicit thread id.
    @Volatile
    private var currentThreadHandle: Long = 0L
    /** Kotlin 调试：每次 [resumeThread] 步进请求递增，用于关联事件循环中的耗时日志。 */
    @Volatile
    private var stepTimingSeq: Int = 0

    // Set on a successful attach or by markTargetLoaded; isReady requires it together with
    // CONNECTED.
    @Volatile
    private var targetLoaded = false

    // Loop condition of the event thread. It is cleared by stopEventLoop and re-read after every
    // wait, so an event that arrives after the stop request is not forwarded.
    @Volatile
    private var eventLoopRunning = false

    @Volatile
    private var disposed = false  // 防止 double dispose
    
    // Kept only so that stopEventLoop can join the thread and then drop it.
    private var eventLoopThread: Thread? = null
    
    // ========== 本地变量缓存 ==========
    // 在同一帧停留期间缓存变量列表，避免重复 JNI 调用
    private var cachedVariables: List<Variable>? = null
    // Wall-clock time of the last store. For example, a list stored at t=1000 ms is reused by a
    // request at t=1150 but not by one at t=1200, because the age must be below 200.
    private var cachedVariablesTime: Long = 0L
    // -1 means no list is cached; the value is the caller's frame id, compared as given.
    private var cachedFrameIndex: Int = -1
    // 缓存有效期：200毫秒内的重复请求复用结果
    private val variablesCacheTimeout: Int = 200
    /** 保护变量缓存与分页合并状态 */
    private val variablesRequestLock = Any()

    /**
     * 变量树逻辑版本：每次清缓存时递增。异步 getVariables 调用前快照，回调或排队时若不等则丢弃结果。
     */
    @Volatile
    var variableTreeEpoch: Int = 0
        private set

    /**
     * 单飞：同一 [getFrameVariablesPage] 签名的并发请求合并为一次 JNI；其余回调挂在 Kotlin 队列上排队接收。
     */
    private var framePageInflightKey: FrameVariablesPageCacheKey? = null
    // Callbacks waiting for the in-flight page fetch, including the requester's own callback; read
    // and changed only under variablesRequestLock.
    private val framePageWaiters = mutableListOf<FramePageWaiter>()
    // Only the most recently delivered non-stale page is kept; completing a fetch for another key
    // replaces it.
    private var framePageCachedKey: FrameVariablesPageCacheKey? = null
    private var framePageCachedEntry: FrameVariablesPageCacheEntry? = null

    // A fetchEpoch of -1 means the waiter never turns stale on an epoch change, only when the
    // whole fetch is aborted.
    private data class FramePageWaiter(
        val fetchEpoch: Int,
        val callback: (totalCount: Int, variables: List<Variable>, stale: Boolean) -> Unit
    )

    /** Must hold [variablesRequestLock]. */
    private fun clearFrameVariablesPageCoalesceState(abortWaitersAsStale: Boolean) {
        /**
         * When asked, each pending waiter is told (0, empty, stale=true) before the list is
         * cleared. The fetch still running then finds the in-flight slot empty or reused and
         * delivers nothing.
         */
        if (abortWaitersAsStale) {
            for (w in framePageWaiters) {
                w.callback(0, emptyList(), true)
            }
        }
        framePageWaiters.clear()
        framePageInflightKey = null
        framePageCachedKey = null
        framePageCachedEntry = null
    }

    private fun deliverFrameVariablesPageWaiters(
        key: FrameVariablesPageCacheKey,
        totalCount: Int,
        variables: List<Variable>,
        staleAborted: Boolean
    ) {
        // The list is copied and cleared before any callback runs. Callbacks run under the
        // reentrant lock, so a callback that calls getFrameVariablesPage again on the same thread
        // starts a fresh request and never adds to the list being iterated.
        // A fetch whose waiters were already aborted by clearVariablesCache no longer owns the
        // in-flight slot, so it leaves a newer request's waiters and key alone.
        if (framePageInflightKey != key) return
        // Results of a fetch that was not aborted become the single cached page, including the
        // empty (0, empty) results of the handle and null-page failure paths; a repeat request for
        // the same key returns that cached result until the caches are cleared.
        val toNotify = framePageWaiters.toList()
        framePageWaiters.clear()
        framePageInflightKey = null
        if (!staleAborted) {
            framePageCachedKey = key
            framePageCachedEntry = FrameVariablesPageCacheEntry(totalCount, variables)
        }
        for (w in toNotify) {
            // For example, a waiter that queued with epoch 4 while the tree is now at epoch 5 gets
            // (0, empty, true), whereas a waiter with -1 receives the data unless the whole fetch
            // was aborted.
            val stale = staleAborted || (w.fetchEpoch >= 0 && w.fetchEpoch != variableTreeEpoch)
            if (stale) {
                w.callback(0, emptyList(), true)
            } else {
                w.callback(totalCount, variables, false)
            }
        }
    }

    // Data-class equality over all four fields decides both cache hits and request merging; the
    // same frame read from a different start index or page size is a separate request.
    private data class FrameVariablesPageCacheKey(
        val epoch: Int,
        val frameId: Int,
        val startFilteredIndex: Int,
        val maxCount: Int
    )

    private data class FrameVariablesPageCacheEntry(
        val totalCount: Int,
        val variables: List<Variable>
    )
    
    // 回调
    var listener: LLDBListener? = null

    // JNI 初始化完成后触发
    var onConnected: (() -> Unit)? = null
    
    // ========== 事件等待超时（秒）==========
    private val eventWaitTimeoutSeconds: Int = 30
    
    // ========== 初始化 ==========
    
    /**
     * 初始化 LLDB 调试器
     */
    fun start(environmentVariables: Map<String, String> = emptyMap()) {
        LOG.info("=== Initializing LLDB (JNI) ===")
        pluginDbgPrintln("\n========== [Attach step 2] init LLDB (JNI) ==========")
        // Marked CONNECTING before any native work, so observers can tell that initialization is
        // in progress.
        connectionState = ConnectionState.CONNECTING

        try {
            // The LLDB root is prepared before the native library is loaded, and the library must
            // be loaded before initDebugger or any other LLDBNativeWrapper call.
            OhosLldbRuntimeEnv.prepareLldbRootFromDevEco(debugProcess.session.project)
            LLDBNativeWrapper.ensureLoaded()

            // Works on a copy, so merging the embedded Python settings never changes the caller's
            // map.
            val effectiveEnv = environmentVariables.toMutableMap()
            OhosLldbRuntimeEnv.mergeEmbeddedPythonFromDevEcoLlvm(effectiveEnv)

            // 初始化调试器
            debuggerHandle = LLDBNativeWrapper.initDebugger(effectiveEnv)
            
            // A zero handle ends startup as FAILED, and onConnected is not called.
            if (debuggerHandle == 0L) {
                LOG.error("initDebugger failed")
                connectionState = ConnectionState.FAILED
                return
            }

            for (e in effectiveEnv.entries) {
                LOG.info("env: ${e.key}=${e.value}")
                pluginDbgPrintln("[Attach step 2] env: ${e.key}=${e.value}")
            }

            connectionState = ConnectionState.CONNECTED
            LOG.info("LLDB JNI init OK, debuggerHandle=$debuggerHandle")
            pluginDbgPrintln("[Attach step 2] ✓ LLDB JNI init OK\n")

            // Initialization may finish after the session has been stopped; the state stays
            // CONNECTED, but the connect chain (onConnected) is not started.
            if (debugProcess.isEngineStopped) {
                // The session may have been stopped while initDebugger was still running.
                LOG.info("LLDB JNI init finished but debug session already stopped; skipping platform/attach chain")
                pluginDbgPrintln("[Attach step 2] session stopped during init — skip onConnected")
                return
            }

            // onConnected runs synchronously on the thread that called start.
            onConnected?.invoke()
        } catch (e: Exception) {
            LOG.error("LLDB JNI init failed", e)
            connectionState = ConnectionState.FAILED
        }
    }

    /** 无用户启动命令，只加载默认 Kotlin 脚本。 */
    fun loadKotlinLldbScriptAndThen(onComplete: () -> Unit) {
        // Same as the full variant with no user lines: the default script loads, then onComplete
        // runs.
        loadKotlinScriptAndUserStartupThen(emptyList(), onComplete)
    }

    /**
     * @param userStartupCommands 用户 LLDB 启动命令（多行）。
     * 若任一行为 `command script import …`，**跳过**默认 Kotlin/touchlab 脚本，只执行列表里的命令。
     * 否则先加载默认 Kotlin 脚本，再依次执行列表中的命令。
     * 列表为空时只加载默认 Kotlin 脚本。
     */
    fun loadKotlinScriptAndUserStartupThen(userStartupCommands: List<String>, onComplete: () -> Unit) {
        // When the engine has already stopped, it returns without running any command and without
        // calling onComplete.
        if (debugProcess.isEngineStopped) {
            pluginDbgPrintln("[LLDB] skip Kotlin script + startup commands — engine already stopped")
            return
        }
        println(
            "[Harmony lldb-startup] loadKotlinScriptAndUserStartupThen: ${userStartupCommands.size} line(s), " +
                "project=${debugProcess.session.project.name}"
        )
        // A single matching line anywhere in the list is enough to suppress the default script.
        val userReplacesDefaultKotlinScript = userStartupCommands.any { looksLikeCommandScriptImportLine(it) }
        println(
            "[Harmony lldb-startup] branch: userReplacesDefaultKotlinScript=$userReplacesDefaultKotlinScript, " +
                "diagnosticsSkipKotlin=${isKotlinLldbScriptLoadSkipped()}"
        )
        // The diagnostics switch is checked first; when it is set, only the user lines run, even
        // if none of them imports a script.
        if (isKotlinLldbScriptLoadSkipped()) {
            LOG.warn(
                "Kotlin LLDB script load skipped (diagnostics). " +
                    "Unset -Dohos.kmp.lldb.skipKotlinScript or OHOS_KMP_LLDB_SKIP_KOTLIN_SCRIPT to re-enable."
            )
            pluginDbgPrintln(
                "[LLDB] Kotlin debug script SKIPPED (ohos.kmp.lldb.skipKotlinScript / OHOS_KMP_LLDB_SKIP_KOTLIN_SCRIPT)"
            )
            println("[Harmony lldb-startup] running user startup only (default Kotlin import skipped by diagnostics flag)")
            runUserStartupCommandsFrom(userStartupCommands, 0, onComplete)
            return
        }
        if (userReplacesDefaultKotlinScript) {
            LOG.info("Skipping default Kotlin LLDB script (user startup contains command script import)")
            pluginDbgPrintln("[LLDB] default Kotlin script skipped — user command script import")
            println(
                "[Harmony lldb-startup] running user startup only (default Kotlin import skipped: user command script import)"
            )
            runUserStartupCommandsFrom(userStartupCommands, 0, onComplete)
            return
        }
        // A failed or throwing script load is only reported; the user lines and onComplete still
        // run, so startup continues without the formatters.
        try {
            println(
                "[Harmony lldb-startup] will load default Kotlin script, then ${userStartupCommands.size} user line(s)"
            )
            // Path resolution can throw when classpath extraction fails; the catch below still
            // runs the user lines.
            val scriptPath = getKotlinLldbScriptPath()
            LOG.info("Loading Kotlin LLDB script: $scriptPath")
            pluginDbgPrintln("[LLDB] loading Kotlin debug script:")
            pluginDbgPrintln("[LLDB]   path passed to JNI: $scriptPath")
            pluginDbgPrintln("[LLDB]   path exists: ${File(scriptPath).exists()}")
            pluginDbgPrintln("[LLDB]   is directory: ${File(scriptPath).isDirectory}")
            pluginDbgPrintln("[LLDB]   debuggerHandle: $debuggerHandle")
            val result = LLDBNativeWrapper.loadKotlinScript(debuggerHandle, scriptPath)
            // The output is read right after the import, before any other interpreter command can
            // replace it.
            val importOut = LLDBNativeWrapper.getLastInterpreterCommandOutput().orEmpty()
            val importCmd = "command script import \"$scriptPath\""
            printStartupToConsole(importCmd, result, importOut)
            val importDetail = importOut.trim()
            if (importDetail.isNotEmpty()) {
                if (result) LOG.info("LLDB startup command OK: $importCmd\n$importDetail")
                else LOG.warn("LLDB startup command failed: $importCmd\n$importDetail")
            } else if (result) {
                LOG.info("LLDB startup command OK: $importCmd")
            } else {
                LOG.warn("LLDB startup command failed: $importCmd")
            }
            // The check is on the raw, untrimmed output.
            if (importOut.isNotBlank()) {
                pluginDbgPrintln("[LLDB] startup output: ${importOut.trimEnd()}")
            }
            pluginDbgPrintln("[LLDB] loadKotlinScript returned: $result")
            if (result) {
                pluginDbgPrintln("[LLDB] ✓ Kotlin debug script loaded")
            } else {
                pluginDbgPrintln("[LLDB] ✗ Kotlin debug script load failed")
            }
            runUserStartupCommandsFrom(userStartupCommands, 0, onComplete)
        } catch (e: Exception) {
            LOG.error("Failed to load Kotlin LLDB script", e)
            pluginDbgPrintln("[LLDB] ✗ Kotlin debug script load failed: ${e.message}")
            runUserStartupCommandsFrom(userStartupCommands, 0, onComplete)
        }
    }

    /** 用户是否在设置中填了 `command script import …`（与内置 Kotlin 脚本二选一，不再叠加）。 */
    private fun looksLikeCommandScriptImportLine(line: String): Boolean {
        // Case and runs of whitespace are ignored, so "  Command   SCRIPT import /x.py" matches,
        // while "command script importx" does not, because the prefix must end in a space or be
        // the whole line.
        val t = line.trim().lowercase()
        val collapsed = t.replace(Regex("\\s+"), " ")
        return collapsed.startsWith("command script import ") || collapsed == "command script import"
    }

    /**
     * 跳过 [touchlab_kotlin_lldb] 的 `command script import`（与用户 `command script import` 二选一由调用方处理）。
     * - `-Dohos.kmp.lldb.skipKotlinScript=true`
     * - 或环境变量 `OHOS_KMP_LLDB_SKIP_KOTLIN_SCRIPT=true`
     */
    private fun isKotlinLldbScriptLoadSkipped(): Boolean {
        // The system property is checked before the environment variable. "true", "1" and "yes"
        // are accepted, ignoring case and surrounding spaces; any other value, such as "false",
        // falls through to the next check.
        System.getProperty("ohos.kmp.lldb.skipKotlinScript")?.trim()?.lowercase()?.let { p ->
            if (p == "true" || p == "1" || p == "yes") return true
        }
        System.getenv("OHOS_KMP_LLDB_SKIP_KOTLIN_SCRIPT")?.trim()?.lowercase()?.let { e ->
            if (e == "true" || e == "1" || e == "yes") return true
        }
        return false
    }

    private fun getKotlinLldbScriptPath(): String {
        val project = debugProcess.debugSession.project
        // A null project base path gives "", so the candidate becomes
        // "/src/main/resources/touchlab_kotlin_lldb" at the filesystem root.
        val basePath = project.basePath ?: ""
        val projectPath = basePath

        // ========== 方案1：从项目源码资源目录加载（最高优先级） ==========
        val projectResourcePath = "$projectPath/src/main/resources/touchlab_kotlin_lldb"
        pluginDbgPrintln("[getKotlinLldbScriptPath] project path: $projectPath")
        pluginDbgPrintln("[getKotlinLldbScriptPath] try project source path: $projectResourcePath")
        pluginDbgPrintln("[getKotlinLldbScriptPath] project source path exists: ${File(projectResourcePath).exists()}")
        // Only existence is required; whether it is a directory or contains __init__.py is just
        // logged.
        if (File(projectResourcePath).exists()) {
            val files = File(projectResourcePath).listFiles()
            pluginDbgPrintln("[getKotlinLldbScriptPath] ✓ using project source path, entries (${files?.size ?: 0}):")
            files?.take(10)?.forEach {
                pluginDbgPrintln("[getKotlinLldbScriptPath]   ${if (it.isDirectory) "[DIR]" else "[FILE]"} ${it.name}")
            }
            val initPy = File(projectResourcePath, "__init__.py")
            pluginDbgPrintln("[getKotlinLldbScriptPath] __init__.py exists: ${initPy.exists()}")
            return projectResourcePath
        }

        // ========== 方案2：从插件 JAR 的 classpath 加载 ==========
        try {
            val initResource = "touchlab_kotlin_lldb/__init__.py"
            val embeddedInitUrl = javaClass.classLoader.getResource(initResource)
            pluginDbgPrintln("[getKotlinLldbScriptPath] classloader init resource: $embeddedInitUrl")
            // The classpath route is taken only when __init__.py is present as a resource. An
            // extraction failure throws and is caught below, so the method falls back to the
            // project path.
            if (embeddedInitUrl != null) {
                pluginDbgPrintln("[getKotlinLldbScriptPath] extracting from classpath...")
                return extractKotlinLldbFromClasspath()
            }
        } catch (e: Exception) {
            LOG.error("Failed to resolve Kotlin LLDB script path", e)
        }

        // ========== 方案3：兜底 ==========
        pluginDbgPrintln("[getKotlinLldbScriptPath] ✗ all paths failed, fallback: $projectResourcePath")
        // Returned even though that path was found not to exist, so the native import receives it
        // and reports its own failure.
        return projectResourcePath
    }

    // Deletes the previous extraction tree; a file that cannot be deleted is logged and skipped.
    private fun deleteRecursivelyForFreshExtract(root: File) {
        if (!root.exists()) return
        try {
            val p = root.toPath()
            if (Files.isDirectory(p)) {
                // The walk is sorted in reverse so that children are deleted before their parent
                // directories; the use block closes the walk stream.
                Files.walk(p).use { stream ->
                    stream.sorted(Comparator.reverseOrder()).forEach { path ->
                        try {
                            Files.deleteIfExists(path)
                        } catch (e: Exception) {
                            LOG.warn("touchlab extract cleanup: could not delete $path — ${e.message}")
                        }
                    }
                }
            } else {
                root.delete()
            }
        } catch (e: Exception) {
            LOG.warn("touchlab extract cleanup failed: ${e.message}", e)
        }
    }

    // Extracts into a fixed directory under java.io.tmpdir and wipes it on every call, so files
    // from an earlier plugin build cannot linger alongside the new ones.
    private fun extractKotlinLldbFromClasspath(): String {
        val extractDir = Paths.get(
            System.getProperty("java.io.tmpdir"),
            "ohos-kmp-plugin",
            "touchlab_kotlin_lldb_extract"
        )
        Files.createDirectories(extractDir)

        val targetRoot = extractDir.resolve("touchlab_kotlin_lldb").toFile()
        // 删掉旧解压树再拷一遍
        deleteRecursivelyForFreshExtract(targetRoot)
        targetRoot.mkdirs()

        val prefix = "touchlab_kotlin_lldb/"
        var copiedFiles = 0
        try {
            val initResource = "touchlab_kotlin_lldb/__init__.py"
            val embeddedInitUrl = javaClass.classLoader.getResource(initResource)
            // When the resource sits inside a jar, every non-directory entry under the prefix is
            // copied, keeping its relative path; for example, "touchlab_kotlin_lldb/a/b.py"
            // becomes "<target>/a/b.py".
            if (embeddedInitUrl != null && embeddedInitUrl.protocol == "jar") {
                val conn = embeddedInitUrl.openConnection()
                if (conn is JarURLConnection) {
                    conn.jarFile.use { jar ->
                        val entries = jar.entries()
                        while (entries.hasMoreElements()) {
                            val e = entries.nextElement()
                            if (e.isDirectory || !e.name.startsWith(prefix)) continue
                            val rel = e.name.removePrefix(prefix)
                            val target = File(targetRoot, rel)
                            target.parentFile?.mkdirs()
                            jar.getInputStream(e).use { input ->
                                target.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }
                            copiedFiles++
                        }
                    }
                }
            }

            // Used when nothing was copied from a jar, for example when the resources live in an
            // exploded classes directory whose URL protocol is "file".
            if (copiedFiles == 0) {
                // 回退：资源位于 classpath 目录
                val localRoot = javaClass.classLoader.getResource("touchlab_kotlin_lldb")
                if (localRoot != null && localRoot.protocol == "file") {
                    Files.walk(Paths.get(localRoot.toURI())).use { stream ->
                        stream.forEach { sourcePath ->
                            if (Files.isDirectory(sourcePath)) return@forEach
                            // Rebuilds each file's path relative to the resource root, so the
                            // directory layout under the target matches the source.
                            val relative = Paths.get(localRoot.toURI()).relativize(sourcePath)
                            val targetPath = Paths.get(targetRoot.absolutePath, relative.toString())
                            Files.createDirectories(targetPath.parent)
                            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING)
                            copiedFiles++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Copy errors are only logged; whether the result is usable is decided by the check
            // below.
            LOG.warn("Failed to extract touchlab_kotlin_lldb: ${e.message}", e)
        }

        val initPy = File(targetRoot, "__init__.py")
        pluginDbgPrintln("[extractKotlinLldbFromClasspath] copiedFiles=$copiedFiles target=${targetRoot.absolutePath}")
        pluginDbgPrintln("[extractKotlinLldbFromClasspath] __init__.py exists: ${initPy.exists()}")
        // At least one copied file and an __init__.py are both required; otherwise it throws, and
        // getKotlinLldbScriptPath catches that and falls back.
        if (copiedFiles > 0 && initPy.exists()) {
            return targetRoot.absolutePath
        }
        throw IllegalStateException("touchlab_kotlin_lldb extraction failed from classpath")
    }
    
    // ========== 平台操作 ==========
    
    /**
     * 选择平台
     */
    fun selectPlatform(platformName: String): Boolean {
        LOG.info("selectPlatform: $platformName")
        pluginDbgPrintln("[LLDB] platform select $platformName")
        // The native result is returned as is; no field of this class changes.
        val ok = LLDBNativeWrapper.selectPlatform(debuggerHandle, platformName)
        pluginDbgPrintln("[LLDB] platform select " + if (ok) "✓ OK" else "✗ failed")
        return ok
    }
    
    /**
     * 连接到平台
     */
    fun connectPlatform(connectUrl: String): Boolean {
        LOG.info("connectPlatform: $connectUrl")
        pluginDbgPrintln("[LLDB] platform connect $connectUrl")
        val ok = LLDBNativeWrapper.connectPlatform(debuggerHandle, connectUrl)
        pluginDbgPrintln("[LLDB] platform connect " + if (ok) "✓ OK" else "✗ failed")
        return ok
    }
    
    /**
     * 执行 LLDB 解释器命令（HandleCommand）
     */
    fun handleInterpreterCommand(command: String): Boolean {
        // A zero handle returns false without touching native code.
        if (debuggerHandle == 0L) {
            LOG.error("handleInterpreterCommand: debuggerHandle is 0")
            return false
        }
        pluginDbgPrintln("[LLDB] HandleCommand: $command")
        val ok = LLDBNativeWrapper.handleInterpreterCommand(debuggerHandle, command)
        pluginDbgPrintln("[LLDB] HandleCommand " + (if (ok) "✓ OK" else "✗ failed") + ": $command")
        return ok
    }
    
    /**
     * 设置可执行文件搜索路径
     * 对应 LLDB: settings append target.exec-search-paths "[path]"
     */
    fun setExecSearchPath(searchPath: String): Boolean {
        LOG.info("setExecSearchPath: $searchPath")
        pluginDbgPrintln("[LLDB] settings append target.exec-search-paths \"$searchPath\"")
        val ok = LLDBNativeWrapper.setExecSearchPath(debuggerHandle, searchPath)
        pluginDbgPrintln("[LLDB] setExecSearchPath " + if (ok) "✓ OK" else "✗ failed")
        return ok
    }
    
    // ========== Attach 操作 ==========

    fun attachToProcess(pid: Int, callback: (Boolean) -> Unit) {
        LOG.info("=== Attach to process: $pid ===")
        pluginDbgPrintln("[LLDB] attach $pid")
        // Overwritten on failure as well, so a failed attach leaves processHandle at 0.
        processHandle = LLDBNativeWrapper.attachToProcess(debuggerHandle, pid)
        
        val success = processHandle != 0L
        
        if (success) {
            LOG.info("Attach OK, processHandle=$processHandle")
            pluginDbgPrintln("[LLDB] ✓ Attach OK, processHandle=$processHandle")
            // Only a successful attach marks the target as loaded; the callback then runs
            // synchronously on the calling thread.
            targetLoaded = true
        } else {
            // The native reason is read only on failure; a blank reason becomes a placeholder so
            // the log line is never empty.
            val attachDetail = LLDBNativeWrapper.getLastAttachErrorMessage().orEmpty().ifBlank { "(no native message)" }
            LOG.error("Attach failed: $attachDetail")
            pluginDbgPrintln("[LLDB] ✗ Attach failed: $attachDetail")
        }
        
        callback(success)
    }

    /** 最近一次 [attachToProcess] 失败时 native 侧返回的短说明（无则空串） */
    fun lastAttachErrorMessage(): String {
        // Any Throwable, including native linkage errors, is turned into "".
        return try {
            LLDBNativeWrapper.getLastAttachErrorMessage().orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }
    
    // ========== 断点操作 ==========
    
    fun setBreakpoint(file: String, line: Int, callback: (Boolean, Int?) -> Unit) {
        LOG.info("=== setBreakpoint: $file:$line ===")
        pluginDbgPrintln("[setBreakpoint] file: $file, line: $line")
        
        // The callback runs synchronously; it receives the LLDB breakpoint id on success and null
        // on failure.
        val bpInfo = LLDBNativeWrapper.setBreakpoint(debuggerHandle, 0, file, line)
        
        if (bpInfo.isValid) {
            LOG.info("Breakpoint set: ID=${bpInfo.breakpointId}, locations=${bpInfo.locationCount}")
            pluginDbgPrintln("[setBreakpoint] ✓ OK, ID=${bpInfo.breakpointId}, locations=${bpInfo.locationCount}")
            callback(true, bpInfo.breakpointId)
        } else {
            LOG.warn("Breakpoint set failed: ${bpInfo.errorMessage}")
            pluginDbgPrintln("[setBreakpoint] ✗ failed: ${bpInfo.errorMessage}")
            callback(false, null)
        }
    }
    
    fun removeBreakpoint(breakpointId: Int, callback: () -> Unit = {}) {
        LOG.info("removeBreakpoint ID: $breakpointId")
        pluginDbgPrintln("[removeBreakpoint] breakpoint ID: $breakpointId")
        // The native result is only printed; the callback runs in either case.
        val success = LLDBNativeWrapper.deleteBreakpoint(debuggerHandle, 0, breakpointId)
        pluginDbgPrintln("[removeBreakpoint] " + if (success) "✓ OK" else "✗ failed")
        callback()
    }
    
    fun setBreakpointCondition(breakpointId: Int, condition: String): Boolean {
        LOG.info("setBreakpointCondition: ID=$breakpointId, condition=$condition")
        return LLDBNativeWrapper.setBreakpointCondition(debuggerHandle, 0, breakpointId, condition)
    }
    
    // ========== 线程/执行控制 ==========
    
    fun resumeThread(threadId: Int, stepOption: StepOption?): Boolean {
        LOG.info("resumeThread: threadId=$threadId, stepOption=$stepOption")

        // 步进前清掉变量缓存，避免新的停止点仍显示旧局部变量
        if (stepOption != null) {
            // Stepping drops all variable caches and bumps the epoch before moving; a plain
            // continue leaves them untouched.
            clearVariablesCache()
        }

        // A positive threadId is passed straight to the native step as the thread; 0 or a negative
        // value uses the cached or freshly fetched current thread handle, so resumeThread(0, Over)
        // steps the current thread.
        val tidForStep = when {
            threadId > 0 -> threadId.toLong()
            else -> getOrFetchCurrentThreadHandle()
        }
        pluginDbgPrintln(
            "[resumeThread] stepOption=$stepOption threadId_arg=$threadId currentThreadId=$currentThreadId " +
            "cachedHandle=$currentThreadHandle tidForStep=$tidForStep processHandle=$processHandle"
        )

        // The sequence number advances only for timed steps; 0 disables the timing lines, and the
        // event loop later tags its timings with the latest value.
        val stepSeq = if (stepOption != null && OhosKmpStepTiming.isEnabled()) ++stepTimingSeq else 0
        if (stepSeq > 0) {
            stepDbgPrintln(
                "[TIMING][step] #$stepSeq resumeThread.begin stepOption=$stepOption tid=$tidForStep"
            )
        }
        val tJni0 = if (stepSeq > 0) System.nanoTime() else 0L
        // Every step option needs both a thread handle and a process handle; continue needs only
        // the process handle. Without them it returns false without calling native code.
        val success = when (stepOption) {
            null -> {
                if (processHandle != 0L) LLDBNativeWrapper.continueExecution(processHandle) else false
            }
            StepOption.Over -> {
                if (tidForStep != 0L && processHandle != 0L)
                    LLDBNativeWrapper.stepOver(processHandle, tidForStep) else false
            }
            StepOption.Into -> {
                if (tidForStep != 0L && processHandle != 0L)
                    LLDBNativeWrapper.stepInto(processHandle, tidForStep) else false
            }
            StepOption.Out -> {
                if (tidForStep != 0L && processHandle != 0L)
                    LLDBNativeWrapper.stepOut(processHandle, tidForStep) else false
            }
            StepOption.InstructionInto -> {
                if (tidForStep != 0L && processHandle != 0L)
                    LLDBNativeWrapper.stepInstructionInto(processHandle, tidForStep)
                else
                    false
            }
            StepOption.InstructionOver -> {
                if (tidForStep != 0L && processHandle != 0L)
                    LLDBNativeWrapper.stepInstructionOver(processHandle, tidForStep)
                else
                    false
            }
        }
        if (stepSeq > 0) {
            val jniMs = (System.nanoTime() - tJni0) / 1_000_000.0
            stepDbgPrintln(
                "[TIMING][step] #$stepSeq resumeThread.jni ms=${String.format(Locale.US, "%.3f", jniMs)} ok=$success"
            )
        }

        // After a successful step on an explicit thread, that thread becomes current. The
        // frame-selection cache needs no separate reset here, because clearVariablesCache above
        // already moved the epoch it is keyed on.
        if (success && stepOption != null && threadId > 0) {
            currentThreadHandle = threadId.toLong()
        }

        LOG.info("resumeThread result: $success")
        pluginDbgPrintln("[resumeThread] success=$success (JNI step*/continue)")
        return success
    }
    
    fun pauseThread(threadId: Int) {
        // threadId is only logged; the native call pauses the whole process.
        LOG.info("pauseThread: threadId=$threadId")
        if (processHandle != 0L) {
            LLDBNativeWrapper.pauseExecution(processHandle)
        }
    }
    
    /** 完整线程列表 */
    fun getThreadList(): List<ThreadInfo> =
        if (processHandle == 0L) emptyList() else LLDBNativeWrapper.getThreadList(processHandle, 0).toList()

    /** 最多 [maxThreads] 个线程；[maxThreads] 非正时返回空。 */
    fun getThreadListPreview(maxThreads: Int): List<ThreadInfo> {
        // A non-positive limit or a missing process returns an empty list without calling native
        // code.
        if (processHandle != 0L && maxThreads > 0) {
            return LLDBNativeWrapper.getThreadList(processHandle, maxThreads).toList()
        }
        return emptyList()
    }

    fun getThreadCount(): Int =
        if (processHandle == 0L) 0 else LLDBNativeWrapper.getThreadCount(processHandle)

    /** 线程的栈帧数 */
    fun getThreadNumFrames(threadId: Long): Int {
        // A missing process or thread handle gives 0 frames without calling native code.
        if (processHandle == 0L || threadId == 0L) return 0
        return LLDBNativeWrapper.getThreadNumFrames(processHandle, threadId)
    }

    /** 按 ID 选中线程 */
    fun selectThread(threadId: Int): Boolean {
        // Only the native selection changes; currentThreadHandle and the frame cache stay as they
        // are.
        if (processHandle == 0L) return false
        return LLDBNativeWrapper.selectThread(processHandle, threadId)
    }
    
    // ========== 堆栈帧操作 ==========
    
    fun getStackTrace(threadId: Int, callback: (List<StackFrame>) -> Unit) {
        // threadId is only logged; the frames come from the current thread handle.
        LOG.info("getStackTrace: threadId=$threadId")
        
        val threadHandle = getOrFetchCurrentThreadHandle()
        if (threadHandle == 0L) {
            LOG.warn("threadHandle is 0, cannot get stack frames")
            callback(emptyList())
            return
        }

        val jniFrames = LLDBNativeWrapper.getStackTrace(threadHandle)
        // A null function name becomes "unknown" and a null path becomes "", so downstream code
        // never sees null fields.
        val frames = jniFrames.map { f ->
            StackFrame(f.frameId, f.functionName ?: "unknown", f.filePath ?: "", f.line, f.column)
        }
        
        LOG.info("got ${frames.size} stack frames")
        callback(frames)
    }
    
    // -1 never matches a real epoch, because variableTreeEpoch starts at 0 and is only ever
    // incremented.
    @Volatile private var cachedSelectEpoch: Int = -1
    @Volatile private var cachedSelectThreadHandle: Long = 0
    @Volatile private var cachedSelectFrameIndex: Int = -1
    @Volatile private var cachedFrameHandle: Long = 0

    // Called when the current thread handle changes and on dispose.
    private fun clearSelectedFrameCache() {
        cachedSelectEpoch = -1
        cachedSelectThreadHandle = 0
        cachedSelectFrameIndex = -1
        cachedFrameHandle = 0
    }

    // Returns the cached frame handle only when the epoch, thread handle and frame index all
    // match. For example, selecting frame 2 twice in epoch 5 makes one native call, and selecting
    // it again after clearVariablesCache (epoch 6) makes another. A zero native result is not
    // cached, so failures are retried.
    fun selectFrame(threadHandle: Long, frameIndex: Int): Long {
        val epoch = variableTreeEpoch
        if (threadHandle != 0L &&
            epoch == cachedSelectEpoch &&
            threadHandle == cachedSelectThreadHandle &&
            frameIndex == cachedSelectFrameIndex &&
            cachedFrameHandle != 0L
        ) {
            return cachedFrameHandle
        }
        val h = LLDBNativeWrapper.selectFrame(threadHandle, frameIndex)
        if (h != 0L) {
            cachedSelectEpoch = epoch
            cachedSelectThreadHandle = threadHandle
            cachedSelectFrameIndex = frameIndex
            cachedFrameHandle = h
        }
        return h
    }
    
    // ========== 变量操作 ==========
    
    /**
     * @param variableFetchEpoch 若非负：仅当 [variableTreeEpoch] 与之相等时返回结果；否则回调 stale=true。
     *   传 -1 表示不检查。
     */
    fun getVariables(
        frameId: Int,
        lldbFrameSourcePath: String = "",
        lldbFrameLine: Int = 0,
        projectBasePath: String? = null,
        variableFetchEpoch: Int = -1,
        callback: (List<Variable>, Boolean) -> Unit
    ) {
        // The request time is taken before any work and is used only to judge the age of the
        // cached list.
        val now = System.currentTimeMillis()
        LOG.info(
            "=== getVariables frameId=$frameId lldbFrame=\"$lldbFrameSourcePath\":$lldbFrameLine projectBasePath=\"$projectBasePath\" ==="
        )

        fun staleAbort() = isVariablesStale(variableFetchEpoch)

        // The epoch is re-checked before the lock, under it, after frame selection, after the
        // native read, before storing and before the callback. A clearVariablesCache at any point
        // in between turns the result into stale=true instead of old data.
        if (staleAbort()) {
            LOG.debug("getVariables: stale before cache (epoch=$variableFetchEpoch)")
            callback(emptyList(), true)
            return
        }

        synchronized(variablesRequestLock) {
            if (staleAbort()) {
                callback(emptyList(), true)
                return
            }
            val cached = cachedVariables
            // An empty list is never served from the cache (and never stored below), so a frame
            // without locals is always read again.
            if (cached != null &&
                cached.isNotEmpty() &&
                cachedFrameIndex == frameId &&
                now - cachedVariablesTime < variablesCacheTimeout
            ) {
                LOG.info("using cached variables: ${cached.size}")
                if (staleAbort()) {
                    callback(emptyList(), true)
                    return
                }
                callback(cached, false)
                return
            }
        }

        val threadHandle = getOrFetchCurrentThreadHandle()
        // A missing thread or frame is reported as an empty, non-stale result.
        if (threadHandle == 0L) {
            LOG.warn("threadHandle is 0, cannot get variables")
            callback(emptyList(), false)
            return
        }
        
        val frameHandle = selectFrame(threadHandle, frameId)
        if (frameHandle == 0L) {
            LOG.warn("frameHandle is 0, cannot get variables")
            callback(emptyList(), false)
            return
        }

        if (staleAbort()) {
            LOG.debug("getVariables: stale after selectFrame, skip JNI (epoch=$variableFetchEpoch)")
            callback(emptyList(), true)
            return
        }

        // The native read runs outside the lock, so other requests and clearVariablesCache are not
        // blocked while it runs.
        val jniVars = LLDBNativeWrapper.getFrameVariables(frameHandle)
        pluginDbgPrintln(
            "\n========== [getVariables] JNI raw (${jniVars.size}) frameIndex=$frameId " +
                "lldbSource=\"$lldbFrameSourcePath\" lldbLine=$lldbFrameLine projectBase=\"${projectBasePath ?: ""}\" =========="
        )
        for (i in jniVars.indices) {
            val v = jniVars[i]
            pluginDbgPrintln(
                "[getVariables-RAW] #$i name=\"${v.name}\" value=\"${v.value}\" type=\"${v.type}\" " +
                    "hasChildren=${v.hasChildren} childCount=${v.childCount} valueHandle=${v.valueHandle} address=\"${v.address}\""
            )
        }
        pluginDbgPrintln("==========================================================")

        val variables = convertVariables(jniVars)
        pluginDbgPrintln("[getVariables] converted ${variables.size} variables:")
        for (v in variables) {
            pluginDbgPrintln(
                "[getVariables]   ${v.name} = ${v.value} (${v.type}) hasChildren=${v.hasChildren} " +
                    "childCount=${v.childCount} vh=${v.valueHandle} varType=${v.variableType}"
            )
        }

        if (staleAbort()) {
            LOG.debug("getVariables: discarding JNI result (newer stop), epoch=$variableFetchEpoch")
            callback(emptyList(), true)
            return
        }
        // Only non-empty results are cached. The timestamp is the time of storing, so the 200 ms
        // window starts after the native read has finished.
        if (variables.isNotEmpty()) {
            synchronized(variablesRequestLock) {
                if (staleAbort()) {
                    callback(emptyList(), true)
                    return
                }
                cachedVariables = variables
                cachedVariablesTime = System.currentTimeMillis()
                cachedFrameIndex = frameId
            }
        }
        if (staleAbort()) {
            callback(emptyList(), true)
            return
        }
        callback(variables, false)
    }

    /**
     * Fetches one page of frame locals; concurrent requests for the same page share one JNI call.
     */
    fun getFrameVariablesPage(
        frameId: Int,
        startFilteredIndex: Int,
        maxCount: Int,
        lldbFrameSourcePath: String = "",
        lldbFrameLine: Int = 0,
        projectBasePath: String? = null,
        variableFetchEpoch: Int = -1,
        callback: (totalCount: Int, variables: List<Variable>, stale: Boolean) -> Unit
    ) {
        LOG.debug(
            "=== getFrameVariablesPage frameId=$frameId start=$startFilteredIndex max=$maxCount " +
                "lldbFrame=\"$lldbFrameSourcePath\":$lldbFrameLine ==="
        )
        if (isFrameVariablesPageStale(variableFetchEpoch)) {
            callback(0, emptyList(), true)
            return
        }

        // The caller's epoch is part of the key when it is given; otherwise the current epoch is
        // used. For example, two callers asking with epoch 3 for frame 0, start 0, max 50 build
        // equal keys, and the second one waits on the first one's fetch.
        val epoch = if (variableFetchEpoch >= 0) variableFetchEpoch else variableTreeEpoch
        val pageKey = FrameVariablesPageCacheKey(epoch, frameId, startFilteredIndex, maxCount)

        synchronized(variablesRequestLock) {
            if (isFrameVariablesPageStale(variableFetchEpoch)) {
                callback(0, emptyList(), true)
                return
            }
            val cached = framePageCachedEntry
            // A hit answers synchronously under the lock with the stored total and page, marked
            // not stale.
            if (framePageCachedKey == pageKey && cached != null) {
                pluginDbgPrintln(
                    "[getFrameVariablesPage] cache hit epoch=$epoch frame=$frameId start=$startFilteredIndex " +
                        "total=${cached.totalCount}"
                )
                callback(cached.totalCount, cached.variables, false)
                return
            }
            // The call joins the pending fetch; its callback runs when that fetch delivers, on the
            // fetching thread.
            if (framePageInflightKey == pageKey) {
                pluginDbgPrintln(
                    "[getFrameVariablesPage] coalesced (in-flight) epoch=$epoch frame=$frameId start=$startFilteredIndex " +
                        "waiters=${framePageWaiters.size + 1}"
                )
                framePageWaiters.add(FramePageWaiter(variableFetchEpoch, callback))
                return
            }
            // The caller takes the in-flight slot and queues its own callback, so every result,
            // this caller's included, reaches callers through deliverFrameVariablesPageWaiters.
            framePageInflightKey = pageKey
            framePageWaiters.add(FramePageWaiter(variableFetchEpoch, callback))
        }

        val threadHandle = getOrFetchCurrentThreadHandle()
        // Each early exit delivers to all queued waiters under the lock, so merged callers are not
        // left waiting.
        if (threadHandle == 0L) {
            LOG.warn("getFrameVariablesPage: threadHandle is 0")
            synchronized(variablesRequestLock) {
                deliverFrameVariablesPageWaiters(pageKey, 0, emptyList(), false)
            }
            return
        }
        val frameHandle = selectFrame(threadHandle, frameId)
        if (frameHandle == 0L) {
            LOG.warn("getFrameVariablesPage: frameHandle is 0")
            synchronized(variablesRequestLock) {
                deliverFrameVariablesPageWaiters(pageKey, 0, emptyList(), false)
            }
            return
        }

        // If the tree moved on during frame selection, every waiter gets stale=true and nothing is
        // cached.
        if (isFrameVariablesPageStale(variableFetchEpoch)) {
            synchronized(variablesRequestLock) {
                deliverFrameVariablesPageWaiters(pageKey, 0, emptyList(), true)
            }
            return
        }

        val tJniStart = System.nanoTime()
        // The native page read happens outside the lock; other requests for the same key keep
        // queueing meanwhile.
        val page = LLDBNativeWrapper.getFrameVariablesPage(frameHandle, startFilteredIndex, maxCount)
        val jniMs = (System.nanoTime() - tJniStart) / 1_000_000.0
        if (page == null) {
            LOG.warn("getFrameVariablesPage: JNI returned null")
            synchronized(variablesRequestLock) {
                deliverFrameVariablesPageWaiters(pageKey, 0, emptyList(), false)
            }
            return
        }

        pluginDbgPrintln(
            "\n========== [getFrameVariablesPage] total=${page.totalCount} page=${page.variables.size} " +
                "start=$startFilteredIndex frameIndex=$frameId lldbSource=\"$lldbFrameSourcePath\" lldbLine=$lldbFrameLine " +
                "projectBase=\"${projectBasePath ?: ""}\" waiters=${framePageWaiters.size} =========="
        )
        for (i in page.variables.indices) {
            val v = page.variables[i]
            pluginDbgPrintln(
                "[getFrameVariablesPage-RAW] #$i name=\"${v.name}\" value=\"${v.value}\" type=\"${v.type}\" " +
                    "hasChildren=${v.hasChildren} childCount=${v.childCount} valueHandle=${v.valueHandle}"
            )
        }
        pluginDbgPrintln("==========================================================")

        val tConvStart = System.nanoTime()
        val variables = convertVariables(page.variables)
        val convertMs = (System.nanoTime() - tConvStart) / 1_000_000.0
        printVariablesPerfConsole(
            debugProcess,
            "[perf][frameLocalsPage] frame#$frameId start=$startFilteredIndex max=$maxCount | " +
                "JNI=${String.format(Locale.US, "%.2f", jniMs)}ms " +
                "Kotlin.convert=${String.format(Locale.US, "%.2f", convertMs)}ms | " +
                "totalFiltered=${page.totalCount} thisPage=${variables.size}"
        )

        // Staleness is judged before taking the lock. If clearVariablesCache ran in between, it
        // has already released the waiters, and delivery returns without doing anything.
        val aborted = isFrameVariablesPageStale(variableFetchEpoch)
        synchronized(variablesRequestLock) {
            deliverFrameVariablesPageWaiters(pageKey, page.totalCount, variables, aborted)
        }
    }
    
    // Reads the children of a value handle taken from an earlier Variable, with no caching and no
    // epoch check.
    fun getChildVariables(valueHandle: Long): List<Variable> {
        pluginDbgPrintln("[getChildVariables] valueHandle=$valueHandle variableTreeEpoch=$variableTreeEpoch")
        // 注意：不调用 clearVariablesCache()，避免清除节点级数据
        val jniVars = LLDBNativeWrapper.getChildVariables(valueHandle)
        // Child conversion keeps names that start with "$" but shows them without the prefix, and
        // marks every entry NESTED.
        val converted = convertVariables(jniVars, fromChildFetch = true)
        return refineVariableChildrenForTree(converted)
    }

    /**
     * 去掉 [KOTLIN_NATIVE_TREE_NOISE_FIELDS] 中的 Kotlin/Native 噪声字段。
     */
    private fun refineVariableChildrenForTree(variables: List<Variable>): List<Variable> {
        if (variables.isEmpty()) return variables
        return variables.filter { it.name !in KOTLIN_NATIVE_TREE_NOISE_FIELDS }
    }

    // Runs entirely under the request lock. Native page caches and value handles are released
    // first, and failures there are only logged. Then the Kotlin caches are emptied, pending page
    // waiters are told stale on this thread, and finally the epoch is incremented, so no request
    // can store data between these steps.
    fun clearVariablesCache() {
        synchronized(variablesRequestLock) {
            val dbg = debuggerHandle
            if (dbg != 0L) {
                try {
                    LLDBNativeWrapper.clearFrameVariablesPageCache(dbg)
                    LLDBNativeWrapper.releaseAllValueHandles(dbg)
                } catch (e: Exception) {
                    LOG.warn("clearVariablesCache: releaseAllValueHandles failed: ${e.message}")
                }
            }
            cachedVariables = null
            cachedVariablesTime = 0L
            cachedFrameIndex = -1
            clearFrameVariablesPageCoalesceState(true)
            variableTreeEpoch++
            pluginDbgPrintln("[clearVariablesCache] variableTreeEpoch=$variableTreeEpoch")
        }
    }
    
    // ========== 表达式求值 ==========
    
    fun evaluateExpression(expression: String, frameIndex: Int? = null, callback: (String) -> Unit) {
        LOG.info("evaluateExpression: $expression, frameIndex=$frameIndex")
        
        val threadHandle = getOrFetchCurrentThreadHandle()
        if (threadHandle == 0L) {
            callback("error: no current thread")
            return
        }
        
        // A null frame index means frame 0.
        val frameHandle = selectFrame(threadHandle, frameIndex ?: 0)
        if (frameHandle == 0L) {
            callback("error: cannot select frame ${frameIndex ?: 0}")
            return
        }
        
        val result = LLDBNativeWrapper.evaluateExpression(frameHandle, expression)
        
        if (result.success) {
            val type = result.type ?: ""
            val value = result.value ?: ""
            // Formats a success as, for example, "(int) $0 = 42", with "$0" as fixed text; a null
            // type or value appears as an empty string.
            callback("($type) \$0 = $value")
        } else {
            callback("error: ${result.errorMessage ?: "evaluation failed"}")
        }
    }

    fun evaluateExpressionJni(expression: String, frameIndex: Int? = null): EvaluationResult {
        val threadHandle = getOrFetchCurrentThreadHandle()
        // Takes the same thread and frame path as evaluateExpression but returns the native result
        // object; lookup failures are returned as results with success=false.
        if (threadHandle == 0L) return EvaluationResult().apply { success = false; errorMessage = "no current thread" }
        val frameHandle = selectFrame(threadHandle, frameIndex ?: 0)
        if (frameHandle == 0L) return EvaluationResult().apply { success = false; errorMessage = "cannot select frame ${frameIndex ?: 0}" }
        return LLDBNativeWrapper.evaluateExpression(frameHandle, expression)
    }

    // ========== 事件循环 ==========

    fun startEventLoop() {
        // Requires a successful attach first; without a process handle the loop is not started.
        if (processHandle == 0L) {
            LOG.warn("processHandle is 0, cannot start event loop")
            return
        }

        // The flag is set before the thread starts, so the loop condition is already true on its
        // first check.
        eventLoopRunning = true

        val thread = Thread({
            LOG.info("LLDB event loop thread started")
            try {
                while (eventLoopRunning && processHandle != 0L) {
                    // The handle is copied once per pass, so the value that was checked is the one
                    // passed to the wait.
                    val phForWait = processHandle
                    if (phForWait == 0L) break
                    val stepSeqForEvent = stepTimingSeq
                    val tWait0 = if (OhosKmpStepTiming.isEnabled()) System.nanoTime() else 0L
                    // Blocks for up to 30 seconds; a null result is treated as a timeout and
                    // simply loops again.
                    val event = LLDBNativeWrapper.waitForEvent(
                        phForWait,
                        eventWaitTimeoutSeconds
                    )

                    if (event != null) {
                        if (OhosKmpStepTiming.isEnabled()) {
                            val waitMs = (System.nanoTime() - tWait0) / 1_000_000.0
                            stepDbgPrintln(
                                "[TIMING][step] #${if (stepSeqForEvent > 0) stepSeqForEvent else "?"} " +
                                    "eventLoop.waitForEvent ms=${String.format(Locale.US, "%.3f", waitMs)} " +
                                    "type=${event.eventType} reason=${event.stopReason}"
                            )
                        }
                        // A stop request that arrived during the wait suppresses the event that
                        // ended it.
                        if (!eventLoopRunning) break
                        val tHandle0 = if (OhosKmpStepTiming.isEnabled()) System.nanoTime() else 0L
                        // The listener runs on this loop thread, so slow event handling delays the
                        // next wait.
                        listener?.handleEvent(event)
                        if (OhosKmpStepTiming.isEnabled()) {
                            val handleMs = (System.nanoTime() - tHandle0) / 1_000_000.0
                            stepDbgPrintln(
                                "[TIMING][step] #${if (stepSeqForEvent > 0) stepSeqForEvent else "?"} " +
                                    "eventLoop.handleEvent ms=${String.format(Locale.US, "%.3f", handleMs)}"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception ends the loop; it is logged only if no stop was requested, so
                // errors during shutdown stay quiet.
                if (eventLoopRunning) {
                    LOG.error("Event loop error", e)
                }
            }
            LOG.info("LLDB event loop thread ended")
        }, "LLDB-Event-Loop")

        eventLoopThread = thread
        // The thread is a daemon, so it never keeps the JVM alive.
        thread.isDaemon = true
        thread.start()
    }

    fun stopEventLoop() {
        LOG.info("Stopping event loop...")
        // After clearing the flag it waits up to 3 seconds, then interrupts; the reference is
        // dropped in either case.
        eventLoopRunning = false
        eventLoopThread?.let { thread ->
            try {
                thread.join(3000)
                if (thread.isAlive) {
                    LOG.warn("Event loop did not exit in 3s, interrupting")
                    thread.interrupt()
                }
            } catch (e: Exception) {
                LOG.warn("Error waiting for event loop thread", e)
            }
        }
        eventLoopThread = null
        LOG.info("Event loop stopped")
    }

    // ========== 状态 ==========
    
    fun isConnected(): Boolean = connectionState == ConnectionState.CONNECTED
    
    // Needs both a live debugger (CONNECTED) and a loaded target.
    fun isReady(): Boolean = isConnected() && targetLoaded

    fun setCurrentThreadId(threadId: Int) {
        currentThreadId = threadId
    }
    
    fun markTargetLoaded() {
        targetLoaded = true
    }
    
    private fun getOrFetchCurrentThreadHandle(): Long {
        // Once non-zero, the handle is reused until updateCurrentThreadHandle, a step on an
        // explicit thread, or dispose replaces it; a zero native result is fetched again on the
        // next call.
        if (currentThreadHandle != 0L) return currentThreadHandle
        if (processHandle == 0L) return 0L
        currentThreadHandle = LLDBNativeWrapper.getCurrentThread(processHandle)
        return currentThreadHandle
    }
    
    fun updateCurrentThreadHandle(handle: Long) {
        // A different handle invalidates the frame-selection cache, which is keyed by thread;
        // setting the same handle again keeps it.
        if (currentThreadHandle != handle) {
            clearSelectedFrameCache()
        }
        currentThreadHandle = handle
    }
    
    // ========== 辅助方法 ==========

    private fun convertVariables(
        jniVars: Array<VariableInfo>,
        fromChildFetch: Boolean = false
    ): List<Variable> {
        // Null or empty names and "_this" are always dropped. Frame locals whose names start with
        // "$" are dropped too, while children keep them with the prefix removed: "$x" shows as
        // "x", and a lone "$" stays "$".
        return jniVars.mapNotNull { v ->
            val rawName = v.name ?: return@mapNotNull null
            if (rawName.isEmpty() || rawName == "_this") return@mapNotNull null
            if (!fromChildFetch && rawName.startsWith("$")) return@mapNotNull null

            // 子变量名称可能含 "$" 前缀，展示时去掉
            val displayName = if (fromChildFetch && rawName.startsWith("$") && rawName.length > 1) {
                rawName.substring(1)
            } else {
                rawName
            }
            
            val type = v.type ?: "unknown"
            var value = v.value ?: ""
            var varType = LLDBVariableParser.detectType(type, value)
            var childCnt = v.childCount
            var hasChild = v.hasChildren
            
            // A non-null ObjHeader pointer that reports no children is forced to be expandable
            // with a count of 1, so the tree still offers to expand the object.
            if (type.contains("ObjHeader", ignoreCase = true) &&
                value != "null" && value.isNotEmpty() && (!hasChild || childCnt <= 0)) {
                hasChild = true
                if (childCnt <= 0) childCnt = 1
            }
            // Applied after the ObjHeader rule, so an unsigned scalar type always ends as a
            // primitive leaf with no children and a display-adjusted value.
            if (LLDBVariableParser.isUnsignedIntegralLldbScalar(type)) {
                varType = VariableType.PRIMITIVE
                hasChild = false
                childCnt = 0
                value = LLDBVariableParser.enhanceUnsignedCharValueForDisplay(type, value)
            }
            // Normalizes a negative count from native code: hasChildren gives 1 and otherwise 0,
            // so a value with -1 and hasChildren=true reports 1.
            if (childCnt < 0) childCnt = if (hasChild) 1 else 0
            
            return@mapNotNull Variable(
                name = displayName,
                value = value,
                type = type,
                variableType = varType,
                childCount = childCnt,
                hasChildren = hasChild,
                valueHandle = v.valueHandle,
                treePosition = if (fromChildFetch) {
                    VariableTreePosition.NESTED
                } else {
                    VariableTreePosition.FRAME_LOCAL
                }
            )
        }
    }
    
    /**
     * 执行终端命令。
     * [process interrupt] → SBProcess::Stop()。
     */
    fun executeTerminalCommand(command: String, callback: (String) -> Unit) {
        val trimmed = command.trim()
        LOG.info("executeTerminalCommand: $trimmed")

        // Only the exact text "process interrupt" (after trimming) takes this path. The callback
        // answers at once on the caller's thread, while the pause runs later on a pooled thread.
        if (trimmed == "process interrupt") {
            if (processHandle == 0L) {
                callback("error: no process")
                return
            }
            ApplicationManager.getApplication().executeOnPooledThread {
                try {
                    pauseThread(0)
                } catch (e: Exception) {
                    LOG.warn("process interrupt failed", e)
                }
            }
            callback("interrupt requested (SBProcess::Stop)")
            return
        }

        // 在后台线程执行命令，结果回到 EDT 回调
        ApplicationManager.getApplication().executeOnPooledThread {
            // Captured output is returned even when the command failed. A successful command with
            // no output gives "", and a silent failure gives an "error:" message. The callback
            // then runs on the EDT through invokeLater.
            val msg =
                try {
                    when {
                        debuggerHandle == 0L -> "error: debugger not initialized"
                        else -> {
                            val success = LLDBNativeWrapper.handleInterpreterCommand(debuggerHandle, trimmed)
                            val captured = LLDBNativeWrapper.getLastInterpreterCommandOutput()?.trimEnd().orEmpty()
                            if (captured.isNotEmpty()) {
                                captured
                            } else if (success) {
                                ""
                            } else {
                                "error: command failed: $trimmed"
                            }
                        }
                    }
                } catch (e: Exception) {
                    LOG.error("executeTerminalCommand error: $trimmed", e)
                    "error: ${e.message}"
                }
            ApplicationManager.getApplication().invokeLater { callback(msg) }
        }
    }

    /** 对当前选中帧 PC 附近反汇编。 */
    fun getDisassemblyAroundCurrentFrame(beforeCount: Int = 50, afterCount: Int = 50): List<DisassemblyInstruction> {
        val ph = processHandle
        if (ph == 0L) return emptyList()
        val th = getOrFetchCurrentThreadHandle()
        if (th == 0L) return emptyList()
        // Both counts are clamped to 0..2000; for example, -5 becomes 0 and 5000 becomes 2000. Any
        // native exception gives an empty list.
        val before = beforeCount.coerceIn(0, 2000)
        val after = afterCount.coerceIn(0, 2000)
        return try {
            LLDBNativeWrapper.getDisassemblyAroundFrame(ph, th, 0, before, after)
                .orEmpty()
                .map { ins ->
                    DisassemblyInstruction(
                        address = ins.address,
                        machineCode = ins.machineCode.orEmpty(),
                        mnemonic = ins.mnemonic.orEmpty(),
                        operands = ins.operands.orEmpty(),
                        comment = ins.comment.orEmpty(),
                        isCurrent = ins.isCurrent
                    )
                }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 以 [startLoadAddress] 为**第一条**、顺序向前连续反汇编 [instructionCount] 条（基于 [frameIndex] 的执行上下文）。
     */
    fun getDisassemblyFromLoadAddress(
        startLoadAddress: Long,
        instructionCount: Int,
        frameIndex: Int = 0
    ): List<DisassemblyInstruction> {
        val ph = processHandle
        if (ph == 0L || startLoadAddress == 0L) return emptyList()
        val th = getOrFetchCurrentThreadHandle()
        if (th == 0L) return emptyList()
        // The count is clamped to 1..4096, so 0 asks for one instruction and 10000 for 4096.
        val n = instructionCount.coerceIn(1, 4096)
        return try {
            LLDBNativeWrapper.getDisassemblyFromLoadAddress(ph, th, frameIndex, startLoadAddress, n)
                .orEmpty()
                .map { ins ->
                    DisassemblyInstruction(
                        address = ins.address,
                        machineCode = ins.machineCode.orEmpty(),
                        mnemonic = ins.mnemonic.orEmpty(),
                        operands = ins.operands.orEmpty(),
                        comment = ins.comment.orEmpty(),
                        isCurrent = ins.isCurrent
                    )
                }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 在当前线程上对 [address] 执行 RunToAddress。
     */
    fun runToAddress(address: Long): Boolean {
        val ph = processHandle
        // A missing process or a zero address returns false without a native call, and native
        // exceptions also give false.
        if (ph == 0L || address == 0L) return false
        val th = getOrFetchCurrentThreadHandle()
        return try {
            LLDBNativeWrapper.runToAddress(ph, th, address)
        } catch (e: Exception) {
            false
        }
    }

    // ========== 资源清理 ==========

    override fun dispose() {
        // A second call returns immediately, so teardown runs at most once.
        if (disposed) {
            LOG.info("LLDBServiceWrapper already disposed, skipping")
            return
        }
        disposed = true
        LOG.info("=== Disposing LLDBServiceWrapper ===")

        // The event loop is stopped first, so that no wait is still using the process handle when
        // the process is detached.
        stopEventLoop()

        // 1) Detach 目标进程
        if (processHandle != 0L) {
            try {
                LLDBNativeWrapper.detachProcess(processHandle)
                LOG.info("detached process")
            } catch (t: Throwable) {
                LOG.warn("detach failed: ${t.message}")
            }
            // The process handle is cleared even if detaching threw, so no later call reuses it.
            processHandle = 0L
        }

        // 2) 先清理所有 valueHandle 持有的 SBValue 引用
        if (debuggerHandle != 0L) {
            try {
                // Value handles are released before the debugger is destroyed, because they are
                // tied to that debugger.
                LLDBNativeWrapper.releaseAllValueHandles(debuggerHandle)
                LOG.info("released all value handles")
            } catch (t: Throwable) {
                LOG.warn("releaseAllValueHandles failed: ${t.message}")
            }
        }

        // 3) 销毁调试器
        if (debuggerHandle != 0L) {
            try {
                LLDBNativeWrapper.destroyDebugger(debuggerHandle)
                LOG.info("destroyed debugger")
            } catch (t: Throwable) {
                LOG.warn("destroyDebugger failed: ${t.message}")
            }
        }
        debuggerHandle = 0L

        // Clears the thread and frame state and the callbacks, so a later call to this object does
        // not reach stale native handles or listeners.
        currentThreadHandle = 0L
        clearSelectedFrameCache()
        listener = null
        onConnected = null

        OhosLldbRuntimeEnv.clearPreparedLldbRoot()

        LOG.info("LLDBServiceWrapper dispose complete")
    }

    private fun printStartupToConsole(cmd: String, ok: Boolean, detail: String) {
        // Does nothing when the session has no console; any Throwable while printing is swallowed
        // so that startup continues.
        val cv = debugProcess.session.consoleView ?: return
        try {
            val type = if (ok) ConsoleViewContentType.SYSTEM_OUTPUT else ConsoleViewContentType.ERROR_OUTPUT
            cv.print(
                if (ok) "[LLDB startup] $cmd\n" else "[LLDB startup FAILED] $cmd\n",
                type
            )
            if (detail.isNotBlank()) {
                cv.print(detail.trimEnd() + "\n", type)
            }
        } catch (_: Throwable) { }
    }

    // The command's output is read immediately after it runs. The stdout preview is cut to 200
    // characters plus an ellipsis, and an exception counts as a failed line.
    private fun runInterpreterLine(cmd: String): Boolean {
        val h = debuggerHandle
        if (h == 0L) {
            LOG.error("handleInterpreterCommand: debuggerHandle is 0")
            return false
        }
        return try {
            println("[Harmony lldb-startup] → HandleCommand: $cmd")
            val ok = LLDBNativeWrapper.handleInterpreterCommand(h, cmd)
            val out = LLDBNativeWrapper.getLastInterpreterCommandOutput().orEmpty()
            val preview = out.trim()
            if (preview.isNotEmpty()) {
                val oneLine = preview.take(200) + if (preview.length > 200) "…" else ""
                println(
                    "[Harmony lldb-startup] ← HandleCommand ${if (ok) "OK" else "FAIL"}: " +
                        "$cmd | output: $oneLine"
                )
            } else {
                println(
                    "[Harmony lldb-startup] ← HandleCommand ${if (ok) "OK" else "FAIL"}: $cmd"
                )
            }
            printStartupToConsole(cmd, ok, out)

            val detail = out.trim()
            if (ok) {
                if (detail.isNotEmpty()) {
                    LOG.info("LLDB startup command OK: $cmd\n$detail")
                } else {
                    LOG.info("LLDB startup command OK: $cmd")
                }
            } else {
                LOG.warn("LLDB startup command failed: $cmd\n$detail")
            }
            pluginDbgPrintln("[LLDB] startup command: $cmd → ${if (ok) "OK" else "FAIL"}")
            if (out.isNotBlank()) {
                pluginDbgPrintln("[LLDB] startup output: ${out.trimEnd()}")
            }
            ok
        } catch (e: Exception) {
            println("[Harmony lldb-startup] ← HandleCommand EXCEPTION: $cmd — ${e.message}")
            LOG.error("LLDB startup command exception: $cmd", e)
            printStartupToConsole(cmd, false, e.message ?: "")
            false
        }
    }

    /**
     * 按列表顺序执行用户 LLDB 启动命令，空行跳过；全部执行完后调用 [then]。
     */
    private fun runUserStartupCommandsFrom(
        userStartupCommands: List<String>,
        index: Int,
        then: () -> Unit
    ) {
        // Runs one line per recursive call and re-checks the engine before each one. If the engine
        // stops midway, the remaining lines and then are skipped. A failing line does not stop the
        // lines after it.
        if (debugProcess.isEngineStopped) return
        if (index >= userStartupCommands.size) {
            println(
                "[Harmony lldb-startup] user startup queue done (${userStartupCommands.size} line(s)) " +
                    "→ next: breakpoint sync / continue"
            )
            if (!debugProcess.isEngineStopped) {
                then()
            }
            return
        }
        val cmd = userStartupCommands[index].trim()
        // Blank lines are skipped; for example, ["", "b main", "  "] runs only "b main" and then
        // calls then.
        if (cmd.isEmpty()) {
            runUserStartupCommandsFrom(userStartupCommands, index + 1, then)
            return
        }
        runInterpreterLine(cmd)
        runUserStartupCommandsFrom(userStartupCommands, index + 1, then)
    }

    /**
     * 变量树请求是否应放弃：[variableTreeEpoch] 已与 [variableFetchEpoch] 不同；[variableFetchEpoch] &lt; 0 时不检查。
     */
    private fun isVariablesStale(variableFetchEpoch: Int): Boolean =
        variableFetchEpoch >= 0 && variableTreeEpoch != variableFetchEpoch

    /**
     * 整页 locals 与变量树路径共用同一 epoch 规则。
     */
    private fun isFrameVariablesPageStale(variableFetchEpoch: Int): Boolean =
        isVariablesStale(variableFetchEpoch)
}
