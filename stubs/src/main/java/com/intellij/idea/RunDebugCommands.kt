// Stand-in IDE commands for run configurations and their editor, Run and Debug, debug sessions, the attach
// dialog and Android Studio's Gradle sync; also the host's own run/debug parts the plug-in relies on.
package com.intellij.idea

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.intellij.execution.ExecutionManager
import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.FakeRerunAction
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import org.jetbrains.kotlin.idea.debugger.breakpoints.KotlinLineBreakpointType
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.text.JTextComponent
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

object RunDebugCommands {
    private val kotlinLineBreakpoints = KotlinLineBreakpointType()

    fun register(commands: MutableMap<String, Command>) {
        // The host's parts: the Kotlin plug-in's line breakpoint type and the platform's Rerun action.
        ExtensionPointName.register("com.intellij.xdebugger.breakpointType", kotlinLineBreakpoints)
        ActionManager.getInstance().registerAction("Rerun", FakeRerunAction())

        // runconfigs: the project's run configurations with their stored options.
        commands["runconfigs"] = Command { ide, _ ->
            val rm = RunManager.getInstance(ide.project)
            if (rm.allSettings.isEmpty()) ide.println("runconfigs: none")
            for (s in rm.allSettings) {
                val options = (s.configuration as? RunConfigurationBase<*>)?.let(::storedOptions)
                ide.println("runconfig ${s.name} (${s.type.displayName})${if (s === rm.selectedConfiguration) " <selected>" else ""} $options")
            }
        }
        // runconfig-new NAME [TYPE]: adds a configuration of that type (display name; default the first registered).
        commands["runconfig-new"] = Command { ide, a ->
            val types = ExtensionPointName.create<ConfigurationType>("com.intellij.configurationType").extensionList
            val type = a.getOrNull(1)?.let { t -> types.first { it.displayName == t } } ?: types.first()
            val rm = RunManager.getInstance(ide.project)
            val settings = rm.createConfiguration(a[0], type.configurationFactories[0])
            rm.addConfiguration(settings)
            rm.selectedConfiguration = settings
            ide.println("created ${settings.name} (${type.displayName})")
        }
        commands["runconfig-edit"] = Command(::edit)
        // run NAME / debug NAME: starts the configuration with that executor, as the toolbar's Run and Debug buttons do.
        commands["run"] = Command { ide, a -> execute(ide, a[0], DefaultRunExecutor.getRunExecutorInstance()) }
        commands["debug"] = Command { ide, a -> execute(ide, a[0], DefaultDebugExecutor.getDebugExecutorInstance()) }
        // runs: the Run tool window's tabs, their process state and console text.
        commands["runs"] = Command { ide, _ ->
            for (d in ExecutionManager.getInstance(ide.project).runContentDescriptors) {
                val h = d.processHandler
                val state = when {
                    h == null -> "no process"
                    h.isProcessTerminated -> "exit ${h.exitCode}"
                    else -> "running"
                }
                ide.println("run ${d.displayName}: $state\n${text(d).trimEnd()}")
            }
        }
        // stop NAME: the Stop button of that run's tab.
        commands["stop"] = Command { ide, a ->
            val h = descriptor(ide, a[0]).processHandler ?: error("${a[0]} has no process")
            onEdt { h.destroyProcess() }
            h.waitFor()
            StandInIde.drainDispatch()
            ide.println("stopped ${a[0]}: exit ${h.exitCode}")
        }
        // sessions: the debug sessions, their state and debug console text.
        commands["sessions"] = Command { ide, _ ->
            val sessions = XDebuggerManager.getInstance(ide.project).debugSessions
            if (sessions.isEmpty()) ide.println("sessions: none")
            for (s in sessions) ide.println("session ${s.sessionName}: ${state(s)}, tabs ${s.ui.contents.map { it.displayName }}\n${text(s).trimEnd()}")
        }
        // session-stop [NAME]: the Stop button of the debug session (the current one by default).
        commands["session-stop"] = Command { ide, a ->
            val mgr = XDebuggerManager.getInstance(ide.project)
            val s = a.getOrNull(0)?.let { n -> mgr.debugSessions.first { it.sessionName == n } } ?: mgr.currentSession ?: error("no debug session")
            onEdt { s.stop() }
            ide.println("stopped session ${s.sessionName}")
        }
        // wait-console TEXT [MS]: until a run or debug console shows TEXT (at most MS, default 60000).
        commands["wait-console"] = Command { ide, a ->
            val end = System.currentTimeMillis() + (a.getOrNull(1)?.toLong() ?: 60_000)
            fun consoles() = ExecutionManager.getInstance(ide.project).runContentDescriptors.map(::text) +
                XDebuggerManager.getInstance(ide.project).debugSessions.map(::text)
            while (consoles().none { a[0] in it } && System.currentTimeMillis() < end) Thread.sleep(100)
            StandInIde.drainDispatch()
            ide.println(if (consoles().any { a[0] in it }) "console shows: ${a[0]}" else "console does not show: ${a[0]}")
        }
        // breakpoint FILE LINE [CONDITION]: a Kotlin line breakpoint (1-based line), as a click in the gutter sets it,
        // with the condition typed into its properties; during a session, what the session reports on it (up to 5 s).
        commands["breakpoint"] = Command { ide, a ->
            val manager = XDebuggerManager.getInstance(ide.project)
            val b = manager.breakpointManager.addLineBreakpoint(kotlinLineBreakpoints, ide.file(a[0]).url, a[1].toInt() - 1, null)
            a.getOrNull(2)?.let(b::setCondition)
            if (manager.currentSession != null) waitFor(5_000) { manager.breakpointManager.getVerification(b) != "unverified" }
            ide.println("breakpoint $b${a.getOrNull(2)?.let { " if $it" } ?: ""}: ${manager.breakpointManager.getVerification(b)}")
        }
        DebuggerViews.register(commands)
        // attach ACTION: performs the action on the dispatch thread, where a modal dialog may open.
        commands["attach"] = Command { ide, a ->
            val action = ActionManager.getInstance().getAction(a[0]) ?: error("no action ${a[0]}")
            EventQueue.invokeLater {
                val event = AnActionEvent.createFromAnAction(action, { if (it == CommonDataKeys.PROJECT.name) ide.project else null }, "MainMenu")
                action.update(event)
                if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
            }
            waitFor(5_000) { DialogWrapper.getOpenDialogs().isNotEmpty() }
            ide.println("dialogs: ${DialogWrapper.getOpenDialogs().map { it.title }}")
        }
        commands["dialog"] = Command(::dialog)
        // editors: the open editor tabs.
        commands["editors"] = Command { ide, _ ->
            val files = FileEditorManager.getInstance(ide.project).openFiles
            ide.println("editors: ${files.map { it.path.removePrefix(ide.project.basePath + "/") }.sorted()}")
        }
        // gradle-sync [ERROR]: Android Studio finishes a Gradle sync of the project (failed with ERROR when given).
        commands["gradle-sync"] = Command { ide, a ->
            GradleSyncState.getInstance(ide.project).syncFinished(a.getOrNull(0))
            ide.println("gradle sync ${if (a.isEmpty()) "succeeded" else "failed"}")
        }
    }

    /**
     * runconfig-edit NAME [png FILE] [combo LABEL VALUE] [button TEXT] [line N TEXT] [apply]: opens the configuration's
     * editor reset from the configuration, then does each step in order as the user would; `apply` is the dialog's Apply.
     */
    private fun edit(ide: StandInIde, a: List<String>) {
        val configuration = settings(ide, a[0]).configuration
        @Suppress("UNCHECKED_CAST")
        val editor = configuration.configurationEditor as SettingsEditor<RunConfiguration>
        val root = onEdt { editor.resetFrom(configuration); editor.component }
        var i = 1
        while (i < a.size) {
            when (a[i]) {
                "png" -> paint(root, File(a[++i])).also { ide.println("painted editor to ${a[i]}") }
                "combo" -> onEdt { (after(root, a[i + 1]) as JComboBox<*>).selectedItem = a[i + 2] }.also { i += 2 }
                "button" -> onEdt { find<AbstractButton>(root).first { b -> b.text == a[i + 1] || b.toolTipText == a[i + 1] }.doClick() }.also { i++ }
                "line" -> onEdt { lineFields(root)[a[i + 1].toInt() - 1].text = a[i + 2] }.also { i += 2 }
                "apply" -> onEdt { editor.applyTo(configuration) }
                else -> error("unknown edit step ${a[i]}")
            }
            i++
        }
        onEdt {
            find<JComboBox<*>>(root).forEach { ide.println("combo: ${it.selectedItem}") }
            lineFields(root).forEachIndexed { n, f -> ide.println("line ${n + 1}: ${f.text}") }
        }
        ide.println("options: ${storedOptions(configuration as RunConfigurationBase<*>)}")
    }

    /** dialog [png FILE | tree | choose TEXT | ok | cancel]: the open modal dialog (the newest), as the user sees and uses it. */
    private fun dialog(ide: StandInIde, a: List<String>) {
        val d = DialogWrapper.getOpenDialogs().lastOrNull() ?: return ide.println("dialog: none")
        val root = d.contentPane
        when (a.getOrNull(0)) {
            "png" -> paint(root, File(a[1])).also { ide.println("painted dialog to ${a[1]}") }
            "choose" -> {
                val tree = onEdt { find<JTree>(root).first() }
                val node = onEdt { nodes(tree).firstOrNull { a[1] in it.toString() } } ?: error("no tree node ${a[1]}")
                onEdt { tree.selectionPath = TreePath(node.path) }
                ide.println("chose $node, OK enabled=${d.isOKActionEnabled}")
            }
            "ok" -> onEdt { d.clickOk() }.also { ide.println("pressed OK") }
            "cancel" -> onEdt { d.doCancelAction() }.also { ide.println("pressed Cancel") }
            else -> {
                ide.println("dialog ${d.title}: OK enabled=${d.isOKActionEnabled}")
                onEdt { find<JComboBox<*>>(root).forEach { ide.println("combo: ${it.selectedItem}") } }
                val tree = onEdt { find<JTree>(root).first() }
                for (node in onEdt { nodes(tree) }) ide.println("  ".repeat(node.level - 1) + node)
            }
        }
    }

    private fun execute(ide: StandInIde, name: String, executor: Executor) {
        val environment = ExecutionEnvironmentBuilder.create(executor, settings(ide, name)).build()
        onEdt { ExecutionManager.getInstance(ide.project).execute(environment) }
        ide.println("${executor.id} $name started")
    }

    private fun settings(ide: StandInIde, name: String): RunnerAndConfigurationSettings =
        RunManager.getInstance(ide.project).allSettings.firstOrNull { it.name == name } ?: error("no run configuration $name")

    private fun descriptor(ide: StandInIde, name: String): RunContentDescriptor =
        ExecutionManager.getInstance(ide.project).runContentDescriptors.lastOrNull { it.displayName == name } ?: error("no run $name")

    private fun storedOptions(configuration: RunConfigurationBase<*>): Map<String, Any> =
        configuration.javaClass.getMethod("getOptions").invoke(configuration).let { (it as com.intellij.execution.configurations.BaseState).storedValues }

    private fun state(s: XDebugSession) = if (s.isStopped) "stopped" else if (s.isSuspended) "suspended" else "running"

    private fun text(d: RunContentDescriptor) = (d.executionConsole as? ConsoleViewImpl)?.text ?: ""

    private fun text(s: XDebugSession) = (s.consoleView as? ConsoleViewImpl)?.text ?: ""

    private fun lineFields(root: Component) = find<JTextComponent>(root).filter { it !is javax.swing.JTextArea }

    private fun nodes(tree: JTree) = (tree.model.root as DefaultMutableTreeNode).preorderEnumeration().toList().drop(1).map { it as DefaultMutableTreeNode }

    internal fun waitFor(ms: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** Paints the component, laid out at its preferred size (at least 640x400), into a PNG. */
    private fun paint(c: JComponent, file: File) {
        val size = onEdt { c.preferredSize }
        paintPng(c, maxOf(size.width, 640), maxOf(size.height, 400), file)
    }
}
