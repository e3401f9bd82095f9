/*
 * Watches the vertical scroll bar of each XDebuggerTree found under a debug session's UI and, once
 * the view is near the bottom, clicks the lowest ellipsis row after a short debounce, just as a
 * manual click would. attachAllInSessionUi walks the component hierarchy and attaches one
 * AdjustmentListener and one Swing-thread Alarm per tree. Both are kept in two identity-keyed maps
 * that this object shares across sessions. detachAll removes every listener and disposes every
 * alarm. The listener and the delayed request both check again that the project is alive and the
 * session is still current before they act.
 */
package org.lorvenor.kmp.tools.ohos.debugger.debugui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.intellij.util.ui.UIUtil
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.MessageTreeNode

import java.awt.Component
import java.awt.Container
import java.awt.event.AdjustmentListener
import java.util.IdentityHashMap

import javax.swing.JScrollPane

/**
 * 在 Variables 树 UI 上监听垂直滚动；滚到列表尽头附近时，自动触发「成员太多被折叠成 [...]」行的点击，与手动点 [...] 等效。
 *
 * 折叠行为 [com.intellij.xdebugger.impl.ui.tree.nodes.MessageTreeNode] 的省略节点。需在拿到真实 [XDebuggerTree] 后再 attach，且需重试。
 *
 * 可用系统属性关闭：
 * `-Dohos.kmp.debug.variables.scrollPrefetch=false` 或环境变量 `OHOS_KMP_DEBUG_VARIABLES_SCROLL_PREFETCH=0`
 */
object LldbVariablesScrollPrefetch {

    private val LOG = Logger.getInstance(LldbVariablesScrollPrefetch::class.java)

    /** 距离滚动列表垂直方向「尽头」多少像素内视为「已滚到底」 */
    private const val SCROLL_NEAR_END_PIXELS = 70

    /** 滚动过程中 AdjustmentEvent 密集，防抖避免连发 `[...]` 点击 */
    private const val DEBOUNCE_MS = 200

    /**
     * The system property wins. "false" or "0" turns the feature off, and "true" or "1" turns it
     * on without looking at the environment. Any other property value falls through to the
     * environment variable, which can only turn it off. For example, a property of "yes" with an
     * env of "0" gives false, and with neither set the result is true.
     */
    fun isEnabled(): Boolean {
        val p = System.getProperty("ohos.kmp.debug.variables.scrollPrefetch")?.trim()
        if (p != null) {
            if (p.equals("false", ignoreCase = true) || p == "0") return false
            if (p.equals("true", ignoreCase = true) || p == "1") return true
        }
        val env = System.getenv("OHOS_KMP_DEBUG_VARIABLES_SCROLL_PREFETCH")?.trim()
        if (env != null) {
            if (env.equals("false", ignoreCase = true) || env == "0") return false
        }
        return true
    }

    /**
     * Keeps the exact listener instance so detachAll can remove it from the same scroll bar it was
     * added to.
     */
    private class TreeAttachment(
        val tree: XDebuggerTree,
        val scrollPane: JScrollPane,
        val listener: AdjustmentListener,
    )

    /**
     * Both maps are keyed by tree reference. attachTreeIfNeeded fills them together, so each
     * attached tree has one matching alarm.
     */
    private val attachmentsByTree = IdentityHashMap<XDebuggerTree, TreeAttachment>()
    private val debounceAlarms = IdentityHashMap<XDebuggerTree, Alarm>()

    fun attachAllInSessionUi(root: Component, session: com.intellij.xdebugger.XDebugSession) {
        if (!isEnabled()) return
        if (session.project.isDisposed) return
        collectDebuggerTrees(root).forEach { tree ->
            attachTreeIfNeeded(tree, session)
        }
    }

    fun detachAll() {
        // Iterates over a copy, so entries can be removed from debounceAlarms inside the loop.
        for ((tree, att) in attachmentsByTree.toList()) {
            try {
                att.scrollPane.verticalScrollBar.removeAdjustmentListener(att.listener)
            } catch (_: Throwable) {
            }
            debounceAlarms.remove(tree)?.dispose()
        }
        attachmentsByTree.clear()
        debounceAlarms.clear()
    }

    /**
     * Depth-first search that stops at each XDebuggerTree and does not look inside it, so nested
     * trees are not collected twice.
     */
    private fun collectDebuggerTrees(c: Component): List<XDebuggerTree> {
        if (c is XDebuggerTree) {
            return listOf(c)
        }
        if (c is Container) {
            return c.components.filterNotNull().flatMap { collectDebuggerTrees(it) }
        }
        return emptyList()
    }

    private fun attachTreeIfNeeded(tree: XDebuggerTree, session: com.intellij.xdebugger.XDebugSession) {
        // Retries and repeated pauses call this many times, so this check makes a second attach a
        // no-op.
        if (attachmentsByTree.containsKey(tree)) return
        // A tree not yet inside a JScrollPane is skipped and not recorded, so a later attempt can
        // still attach it.
        val scroll = UIUtil.getParentOfType(JScrollPane::class.java, tree) ?: return

        val listener = AdjustmentListener {
            if (session.project.isDisposed) return@AdjustmentListener
            if (XDebuggerManager.getInstance(session.project).currentSession != session) return@AdjustmentListener
            if (!tree.isShowing) return@AdjustmentListener
            if (!isNearVerticalEnd(scroll)) return@AdjustmentListener
            scheduleFireEllipsis(tree, session)
        }

        scroll.verticalScrollBar.addAdjustmentListener(listener)
        attachmentsByTree[tree] = TreeAttachment(tree, scroll, listener)
        // The alarm uses the project as its parent, so it is also released when the project
        // closes.
        debounceAlarms[tree] = Alarm(Alarm.ThreadToUse.SWING_THREAD, session.project)
    }

    private fun isNearVerticalEnd(scroll: JScrollPane): Boolean {
        val bar = scroll.verticalScrollBar
        // extent is the largest value the scroll bar can reach. With maximum 1000 and
        // visibleAmount 400, extent is 600 and the view counts as near the end from value 530. If
        // the content fits, extent is zero or less and the view counts as at the end.
        val extent = bar.maximum - bar.visibleAmount
        if (extent <= 0) return true
        return bar.value >= extent - SCROLL_NEAR_END_PIXELS
    }

    private fun scheduleFireEllipsis(tree: XDebuggerTree, session: com.intellij.xdebugger.XDebugSession) {
        val alarm = debounceAlarms[tree] ?: return
        // Cancelling pending requests means only the last event in a burst fires, 200 ms after
        // scrolling stops.
        alarm.cancelAllRequests()
        alarm.addRequest(
            {
                if (session.project.isDisposed) return@addRequest
                if (XDebuggerManager.getInstance(session.project).currentSession != session) return@addRequest
                tryFireBottomEllipsis(tree)
            },
            DEBOUNCE_MS,
        )
    }

    private fun tryFireBottomEllipsis(tree: XDebuggerTree) {
        // Scans from the last visible row upward and clicks only the bottom-most ellipsis. It
        // returns after one click attempt, even if that click threw.
        for (r in tree.rowCount - 1 downTo 0) {
            val path = tree.getPathForRow(r) ?: continue
            val last = path.lastPathComponent
            if (last is MessageTreeNode && last.isEllipsis) {
                // An ellipsis with no link is skipped and the scan goes on upward.
                val link = last.link ?: continue
                try {
                    link.onClick(dummyMouseClick(tree))
                    LOG.debug("scroll-prefetch: triggered ellipsis at row=$r")
                } catch (e: Exception) {
                    LOG.warn("scroll-prefetch: failed to trigger ellipsis: ${e.message}")
                }
                return
            }
        }
    }

    /**
     * Builds a synthetic left-button single click at (1,1) with no modifiers, stamped with the
     * current time.
     */
    private fun dummyMouseClick(source: Component): java.awt.event.MouseEvent {
        return java.awt.event.MouseEvent(
            source,
            java.awt.event.MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(),
            0,
            1,
            1,
            1,
            false,
            java.awt.event.MouseEvent.BUTTON1,
        )
    }
}
