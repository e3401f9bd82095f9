/*
 * Shows one LLDB variable as an expandable debugger tree node and loads its direct children
 * through process.serviceWrapper only when the node is expanded. computeChildren reads the
 * variable-tree epoch once and compares it with the epoch stored alongside the per-instance cache.
 * When they match, the cached list is replayed. Otherwise fetchChildren runs the JNI call, and its
 * callback stores the result under that epoch before scheduling formatAndAddChildren on the UI
 * side. formatAndAddChildren renames array and list elements by index and hands them to
 * LLDBVariableTreePaging. A companion counter numbers every expansion for the debug-console log.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation
import java.util.concurrent.atomic.AtomicInteger

/**
 * 复杂变量的懒加载展开节点
 *
 * 展开子节点时采用**单层懒加载**：
 * - 仅通过 JNI 调用 LLDB 获取当前变量的直接子节点（不递归预加载子孙）；
 * - 孙子节点及更深层级由子节点自身的 [computeChildren] 按需拉取；
 * - 拉取到的子节点列表连同当时的变量树 epoch 一起缓存，epoch 变化后丢弃缓存并重新 JNI。
 * - 每次展开打印 [expandSeq]、identityHashCode 及变量树 epoch，便于区分
 *   「LLDB 新句柄」与「节点模型复用」。
 *
 * 展示文本使用 value/type 构造 [XRegularValuePresentation]，图标由 [LLDBVariableIcons] 按变量选择。
 *
 * 展开耗时：子节点写入 UI 后打印 `[computeChildren] expand_wall_ms=` 与 `expandSeq`，
 * 衡量「从请求展开到子节点写入 UI」的墙钟时间（含异步执行器排队）。
 *
 * @property process 所属调试进程
 * @property variable 包装的 LLDB 变量（含 valueHandle 与 LLDB 返回的直接子节点个数）
 */
class LLDBComplexValue(
    private val process: LLDBDebugProcess,
    private val variable: Variable
) : XNamedValue(variable.name) {

    /** 最近一次成功 fetch 写入的子列表 */
    private var cachedChildren: List<Variable>? = null

    /** 写 [cachedChildren] 时的变量树 epoch；与当前 epoch 不等则丢弃缓存并重新 JNI */
    private var cachedChildrenEpoch: Int = -1

    /**
     * 写入“变量行”的展示信息到树节点。
     *
     * 注意：这里使用统一的“类型/值”展示，是否可展开只由 `variable.hasChildren` 决定。
     */
    override fun computePresentation(node: XValueNode, place: XValuePlace) {
        LldbXDebuggerReadSafety.runRead {
            printPluginDebugConsole(
                process,
                "[LLDBComplexValue.computePresentation] ${variable.name}: hasChildren=${variable.hasChildren} childCount=${variable.childCount}"
            )
            val presentation = XRegularValuePresentation(variable.value, variable.type)
            // The third argument is what lets the tree offer an expand arrow; childCount is only
            // logged and plays no part in that decision.
            node.setPresentation(
                LLDBVariableIcons.forVariable(variable),
                presentation,
                variable.hasChildren
            )
        }
    }

    /** 展开子节点：缓存 epoch 与当前一致时直接复用缓存，否则经 JNI 重新拉取 */
    override fun computeChildren(node: XCompositeNode) {
        // expandSeq lives in the companion object, so the numbers are unique across all
        // LLDBComplexValue instances, not per node.
        val seq = expandSeq.incrementAndGet()
        // The epoch is read once and reused both for the staleness check and for tagging the cache
        // later, so a fetch that completes after the epoch has moved is still stored under the
        // older value and gets dropped on the next expansion.
        val epochAtExpand = process.serviceWrapper.variableTreeEpoch
        val idHash = System.identityHashCode(this)
        printPluginDebugConsole(
            process,
            "\n========== [LLDBComplexValue.computeChildren] expand: ${variable.name} ==========",
        )
        printPluginDebugConsole(
            process,
            "[computeChildren] name=${variable.name} expandSeq=$seq identityHash=$idHash variableTreeEpoch=$epochAtExpand variableType=${variable.variableType} hasChildren=${variable.hasChildren} childCount=${variable.childCount} valueHandle=${variable.valueHandle}",
        )
        val prevCache = cachedChildren
        // For example, children cached at epoch 3 are reused while the epoch is still 3, but are
        // cleared and fetched again once it reads 4.
        if (prevCache != null && cachedChildrenEpoch != epochAtExpand) {
            printPluginDebugConsole(
                process,
                "[computeChildren] name=${variable.name} drop stale children: cachedEpoch=$cachedChildrenEpoch currentEpoch=$epochAtExpand identityHash=$idHash"
            )
            cachedChildren = null
        }
        if (cachedChildren != null) {
            printPluginDebugConsole(
                process,
                "[computeChildren] name=${variable.name} cache hit: ${cachedChildren!!.size} children expandSeq=$seq epoch=$epochAtExpand identityHash=$idHash"
            )
            LldbXDebuggerReadSafety.runRead {
                val cached = requireNotNull(cachedChildren)
                formatAndAddChildren(node, cached)
            }
            return
        }
        // The timer starts only on the fetch path, so cache hits never print expand_wall_ms.
        val expandStartNs = System.nanoTime()
        // The callback can run on the calling thread (when valueHandle is 0) or on a pooled
        // thread, so the cache is written on that thread while the node update is posted through
        // invokeLaterWithRead.
        fetchChildren(epochAtExpand) { children ->
            cachedChildren = children
            cachedChildrenEpoch = epochAtExpand
            LldbXDebuggerReadSafety.invokeLaterWithRead(process) {
                // By this point the cache has already been written, but nothing is added to the
                // node once the engine has stopped or the project is disposed.
                if (process.isEngineStopped || process.debugSession.project.isDisposed) return@invokeLaterWithRead
                try {
                    formatAndAddChildren(node, children)
                } catch (e: Exception) {
                    // Failures while adding children are logged as a warning and not rethrown, and
                    // the wall time is still printed afterwards.
                    LOG.warn("formatAndAddChildren after dispose: ${e.message}")
                }
                val wallMs = msSince(expandStartNs)
                printPluginDebugConsole(
                    process,
                    "[computeChildren] expand_wall_ms=$wallMs name=${variable.name} expandSeq=$seq"
                )
            }
        }
    }

    /**
     * 通过 JNI 仅加载当前变量的直接子节点，在 pooled 线程中异步回调。
     *
     * @param epochAtFetch 发起请求时的变量树 epoch，仅用于日志
     * @param callback 通常在 pooled 线程中回调（valueHandle 为 0 时在当前线程），调用方负责切换到 EDT
     */
    private fun fetchChildren(epochAtFetch: Int, callback: (List<Variable>) -> Unit) {
        printPluginDebugConsole(
            process,
            "[fetchChildren] name=${variable.name} JNI getChildVariables valueHandle=${variable.valueHandle} epochAtFetch=$epochAtFetch identityHash=${System.identityHashCode(this)}",
        )
        // A zero handle calls back synchronously with an empty list, so computeChildren caches
        // that empty list for the current epoch and later expansions in the same epoch show no
        // children without calling JNI.
        if (variable.valueHandle == 0L) {
            printPluginDebugConsole(
                process,
                "[fetchChildren] name=${variable.name} ✗ valueHandle is 0, cannot fetch children"
            )
            callback(emptyList())
            return
        }
        ApplicationManager.getApplication().executeOnPooledThread {
            // A stopped engine or disposed project also yields an empty list, which gets cached
            // the same way.
            if (process.isEngineStopped || process.debugSession.project.isDisposed) {
                callback(emptyList())
                return@executeOnPooledThread
            }
            try {
                // The blocking JNI call runs here on a pooled thread, keeping it off the thread
                // that requested the expansion.
                val children = process.serviceWrapper.getChildVariables(variable.valueHandle)
                printPluginDebugConsole(
                    process,
                    "[fetchChildren] name=${variable.name} after JNI: ${children.size} children:"
                )
                children.forEachIndexed { i, c ->
                    printPluginDebugConsole(
                        process,
                        "[fetchChildren]   #$i ${c.name} = ${c.value} (${c.type}) hasChildren=${c.hasChildren} vh=${c.valueHandle}",
                    )
                }
                printPluginDebugConsole(
                    process,
                    "==========================================================\n"
                )
                callback(children)
            } catch (e: Exception) {
                printPluginDebugConsole(
                    process,
                    "[fetchChildren] name=${variable.name} ✗ error: ${e.message}\n${e.stackTraceToString()}",
                    ConsoleViewContentType.ERROR_OUTPUT
                )
                callback(emptyList())
                // The order matters here: the callback has just cached the empty list together
                // with its epoch, and clearing it afterwards makes the next expansion retry JNI
                // instead of hitting an empty cache.
                cachedChildren = null
            }
        }
    }

    private fun formatAndAddChildren(node: XCompositeNode, children: List<Variable>) {
        if (children.isEmpty()) {
            // Passing true marks this as the final batch, so the node shows as having no children
            // instead of staying in a loading state.
            node.addChildren(XValueChildrenList.EMPTY, true)
            return
        }
        /** 数组/列表的子节点若名字不以 `[` 开头则命名为 `[i]`，其余沿用原名 */
        fun displayNameForIndex(index: Int, child: Variable): String {
            // The choice depends on the parent's variableType, not the child's: in an ARRAY, a
            // child named "x" at index 2 is shown as "[2]", while a child already named "[0]"
            // keeps its name.
            return when (variable.variableType) {
                VariableType.ARRAY, VariableType.LIST ->
                    if (child.name.startsWith("[")) child.name else "[$index]"
                else -> child.name
            }
        }
        LLDBVariableTreePaging.addNestedVariablesInPages(
            node, process, children, ::displayNameForIndex
        )
    }

    private fun msSince(startNs: Long): String {
        // For example, 2_500_000 elapsed nanoseconds give "2.500".
        val ms = (System.nanoTime() - startNs) / 1_000_000.0
        return "%.3f".format(ms)
    }

    companion object {
        private val LOG = Logger.getInstance(LLDBComplexValue::class.java)

        /**
         * The counter starts at 0 and incrementAndGet runs first, so the first expansion is logged
         * as expandSeq=1.
         */
        private val expandSeq = AtomicInteger(0)
    }
}
