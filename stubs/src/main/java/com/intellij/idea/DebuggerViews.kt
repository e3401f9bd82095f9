// Stand-in IDE commands for a live debug session: the debugger toolbar (resume, pause, steps), the Frames and
// Variables views, Evaluate, the session's "LLDB" console tab and the Disassembly editor, printing what they show.
package com.intellij.idea

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import java.awt.event.KeyEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField

object DebuggerViews {
    private const val WAIT_MS = 10_000L

    fun register(commands: MutableMap<String, Command>) {
        // resume / pause / step over|into|out: the toolbar buttons; then the session's state once it settles.
        commands["resume"] = Command { ide, _ -> act(ide) { it.resume() } }
        commands["pause"] = Command { ide, _ -> act(ide) { it.pause() } }
        commands["step"] = Command { ide, a ->
            act(ide) { s ->
                when (a[0]) {
                    "over" -> s.stepOver(false)
                    "into" -> s.stepInto()
                    "out" -> s.stepOut()
                    else -> error("step over|into|out")
                }
            }
        }
        // frames: the threads (the active one marked), then the active thread's frames as the Frames view shows them.
        commands["frames"] = Command { ide, _ ->
            val context = session(ide).suspendContext ?: return@Command ide.println("frames: not suspended")
            val active = context.activeExecutionStack
            for (stack in context.executionStacks) ide.println("${if (stack === active) "*" else " "} ${stack.displayName}")
            for (frame in frames(active ?: return@Command)) ide.println("  ${row(frame)}")
        }
        // variables [PATH]: the top frame's variables, or the children of the one a dotted path of names leads to.
        commands["variables"] = Command { ide, a ->
            var container: XValueContainer = session(ide).currentStackFrame ?: return@Command ide.println("variables: not suspended")
            for (name in a.getOrNull(0)?.split('.').orEmpty()) {
                val children = Node().children(container)
                container = (0 until children.size()).firstOrNull { children.getName(it) == name }?.let { children.getValue(it) } ?: error("no variable $name")
            }
            val children = Node().children(container)
            if (children.size() == 0) ide.println("variables: none")
            for (i in 0 until children.size()) ide.println("${children.getName(i)} = ${Node().present(children.getValue(i))}")
        }
        // evaluate EXPR: the Evaluate dialog on the current frame.
        commands["evaluate"] = Command { ide, a ->
            val frame = session(ide).currentStackFrame ?: return@Command ide.println("evaluate: not suspended")
            val done = CountDownLatch(1)
            var answer = "no answer in ${WAIT_MS / 1000} s"
            frame.evaluator!!.evaluate(a[0], object : XDebuggerEvaluator.XEvaluationCallback {
                override fun evaluated(result: XValue) { answer = Node().present(result); done.countDown() }
                override fun errorOccurred(errorMessage: String) { answer = "error: $errorMessage"; done.countDown() }
            }, null)
            done.await(WAIT_MS, TimeUnit.MILLISECONDS)
            ide.println("${a[0]} = $answer")
        }
        // lldb CMD: types the command into the session's "LLDB" tab and presses Enter; prints what the tab adds.
        commands["lldb"] = Command { ide, a ->
            val tab = session(ide).ui.contents.firstOrNull { it.displayName == "LLDB" } ?: return@Command ide.println("lldb: no LLDB tab")
            val input = onEdt { find<JTextField>(tab.component).first() }
            val output = onEdt { find<JTextArea>(tab.component).first() }
            val before = onEdt { output.text.length }
            onEdt {
                input.text = a[0]
                val enter = KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')
                input.keyListeners.forEach { it.keyPressed(enter) }
            }
            var last = -1
            val end = System.currentTimeMillis() + WAIT_MS
            // The answer is complete once the tab's text has stopped growing for a moment.
            while (System.currentTimeMillis() < end) {
                Thread.sleep(300)
                val now = onEdt { output.text.length }
                if (now == last && now > before + a[0].length + 9) break
                last = now
            }
            ide.println(onEdt { output.text.substring(before) }.trimEnd())
        }
        // disassembly: the open Disassembly editor's status and rows, the current instruction marked as its renderer marks it.
        commands["disassembly"] = Command { ide, _ ->
            val editor = FileEditorManager.getInstance(ide.project).allEditors.firstOrNull { it.name == "Disassembly" }
                ?: return@Command ide.println("disassembly: no Disassembly editor open")
            onEdt {
                find<JLabel>(editor.component).filter { it.text.orEmpty().isNotBlank() }.forEach { ide.println("[${it.text}]") }
                val table = find<JTable>(editor.component).first()
                val rows = (0 until table.rowCount).map { row ->
                    (0 until table.columnCount).joinToString(" ") { col ->
                        val c = table.prepareRenderer(table.getCellRenderer(row, col), row, col)
                        (c as? JLabel)?.text ?: table.getValueAt(row, col)?.toString().orEmpty()
                    }.trimEnd()
                }
                // The rows around the current instruction (▶), as the editor scrolls to it.
                val current = rows.indexOfFirst { it.startsWith("▶") }.coerceAtLeast(0)
                rows.subList(maxOf(0, current - 5), minOf(rows.size, current + 6)).forEach(ide::println)
            }
        }
    }

    private fun session(ide: StandInIde): XDebugSession =
        XDebuggerManager.getInstance(ide.project).currentSession ?: error("no debug session")

    /** Does [step] on the session, then waits until it is suspended again (or at most a few seconds) and prints where. */
    private fun act(ide: StandInIde, step: (XDebugSession) -> Unit) {
        val s = session(ide)
        onEdt { step(s) }
        RunDebugCommands.waitFor(5_000) { s.isSuspended || s.isStopped }
        StandInIde.drainDispatch()
        ide.println(if (s.isStopped) "stopped" else s.currentStackFrame?.let { "suspended at ${row(it)}" } ?: "running")
    }

    private fun frames(stack: XExecutionStack): List<XStackFrame> {
        val frames = mutableListOf<XStackFrame>()
        val done = CountDownLatch(1)
        stack.computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
            override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) {
                synchronized(frames) { frames += stackFrames }
                if (last) done.countDown()
            }
            override fun errorOccurred(errorMessage: String) { done.countDown() }
        })
        done.await(WAIT_MS, TimeUnit.MILLISECONDS)
        return synchronized(frames) { frames.toList() }
    }

    /** A frame as the Frames view draws it; grey text (a frame without source) in [brackets]. */
    private fun row(frame: XStackFrame): String {
        val text = StringBuilder()
        frame.customizePresentation(object : ColoredTextContainer {
            override fun append(fragment: String, attributes: SimpleTextAttributes) {
                text.append(if (attributes.fgColor == SimpleTextAttributes.GRAY_ATTRIBUTES.fgColor && fragment.isNotBlank()) "[$fragment]" else fragment)
            }
        })
        return text.toString()
    }

    /** A node of the Variables view: collects a container's children, or a value's presentation. */
    private class Node : XCompositeNode, XValueNode {
        private val done = CountDownLatch(1)
        private val children = XValueChildrenList()
        private var text = "…"

        fun children(container: XValueContainer): XValueChildrenList {
            container.computeChildren(this)
            done.await(WAIT_MS, TimeUnit.MILLISECONDS)
            return children
        }

        fun present(value: XValue): String {
            value.computePresentation(this, XValuePlace.TREE)
            done.await(WAIT_MS, TimeUnit.MILLISECONDS)
            return text
        }

        override fun addChildren(children: XValueChildrenList, last: Boolean) {
            synchronized(this.children) { for (i in 0 until children.size()) this.children.add(children.getName(i), children.getValue(i)) }
            if (last) done.countDown()
        }

        override fun tooManyChildren(remaining: Int) { done.countDown() }

        override fun setErrorMessage(errorMessage: String) { text = "error: $errorMessage"; done.countDown() }

        override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
            val value = StringBuilder()
            presentation.renderValue { value.append(it) }
            setPresentation(icon, presentation.type, value.toString(), hasChildren)
        }

        override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
            text = "$value${type?.let { " ($it)" } ?: ""}${if (hasChildren) " {…}" else ""}"
            done.countDown()
        }
    }
}
