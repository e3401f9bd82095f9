// Stand-in IDE commands for actions, tool windows, editor banners, notifications, popups and Swing controls:
// what a user clicks, types or reads there.
package com.intellij.idea

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.psi.PsiManager
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotifications
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.text.JTextComponent
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

object UiCommands {
    fun register(commands: MutableMap<String, Command>) {
        commands["action"] = Command(::action)
        // toolwindow ID [TAB]: opens and activates a tool window (selecting a tab) and lists its tabs.
        commands["toolwindow"] = Command { ide, a ->
            val window = onEdt { toolWindow(ide, a[0]).also { w -> w.activate(null) } }
            a.getOrNull(1)?.let { tab -> onEdt { window.contentManager.run { setSelectedContent(findContent(tab) ?: error("no tab $tab")) } } }
            ide.println("toolwindow ${a[0]}: tabs ${window.contentManager.contents.map { it.displayName }}, selected ${window.contentManager.selectedContent?.displayName}" +
                ", icon ${window.icon}, stripe button ${(window as? ToolWindowEx)?.isShowStripeButton}")
        }
        commands["png"] = Command(::png)
        // console ID: the text of the text panes in the tool window's selected tab.
        commands["console"] = Command { ide, a ->
            onEdt { find<JTextComponent>(selectedTab(ide, a[0])).filter { it.isVisible && it !is javax.swing.JTextField } }
                .forEach { ide.println(onEdt { it.text }.trimEnd()) }
        }
        commands["banner"] = Command(::banner)
        commands["notifications"] = Command { ide, _ ->
            Notification.SHOWN.forEach { ide.println("notification: $it") }
            Messages.SHOWN.forEach { ide.println("dialog: ${it.replace("\n", " / ")}") }
        }
        // popup [ITEM]: the popup on screen, its title and items; with ITEM, chooses that item.
        commands["popup"] = Command { ide, a ->
            val popup = JBPopup.getShowing() ?: return@Command ide.println("popup: none")
            if (a.isEmpty()) ide.println("popup ${popup.title}: ${popup.itemTexts}") else onEdt { popup.choose(a[0]) }.also { ide.println("chose ${a[0]}") }
        }
        commands["combo"] = Command(::combo)
        // field ID LABEL TEXT: types TEXT into the text field after that label.
        commands["field"] = Command { ide, a ->
            onEdt { (after(selectedTab(ide, a[0]), a[1]) as JTextComponent).text = a[2] }
            ide.println("${a[1]} ${a[2]}")
        }
        // button ID TEXT: clicks the button (a toolbar's action button) with that text or tooltip in the selected tab.
        commands["button"] = Command { ide, a ->
            onEdt { find<AbstractButton>(selectedTab(ide, a[0])).first { it.text == a[1] || it.toolTipText == a[1] }.doClick() }
            ide.println("pressed ${a[1]}")
        }
        commands["tree"] = Command(::tree)
        commands["click"] = Command(::click)
        // caret: the editor the user looks at and its caret line:column.
        commands["caret"] = Command { ide, _ ->
            val editor = FileEditorManager.getInstance(ide.project).selectedTextEditor ?: return@Command ide.println("caret: no editor")
            val offset = editor.caretModel.offset
            val line = editor.document.getLineNumber(offset)
            ide.println("caret: ${editor.virtualFile.path}:${line + 1}:${offset - editor.document.getLineStartOffset(line) + 1}")
        }
        // wait [MS]: until the background tasks are done (at most MS, default 60000), then the dispatch thread is idle.
        commands["wait"] = Command { ide, a ->
            val end = System.currentTimeMillis() + (a.getOrNull(0)?.toLong() ?: 60_000)
            while (ProgressManager.getInstance().runningTaskCount > 0 && System.currentTimeMillis() < end) Thread.sleep(50)
            StandInIde.drainDispatch()
            ide.println("tasks running: ${ProgressManager.getInstance().runningTaskCount}")
        }
        commands["modules"] = Command { ide, _ ->
            for (m in ModuleManager.getInstance(ide.project).modules) {
                ide.println("module ${m.name} (${m.moduleTypeId})")
                ModuleRootManager.getInstance(m).contentEntries.forEach { ide.println("  content ${it.url}, ${it.excludeFolderUrls.size} excluded") }
            }
        }
    }

    /**
     * action ID|TEXT [FILE]: updates the registered action as a toolbar or menu would (with FILE's editor as context,
     * as the editor's popup menu), then performs it when it is enabled and visible.
     */
    private fun action(ide: StandInIde, a: List<String>) {
        val manager = ActionManager.getInstance()
        val action = manager.getAction(a[0]) ?: manager.actionIds.map(manager::getAction).firstOrNull { it.templateText == a[0] } ?: error("no action ${a[0]}")
        val data = mutableMapOf<String, Any?>(CommonDataKeys.PROJECT.name to ide.project)
        a.getOrNull(1)?.let { path ->
            data += mapOf(CommonDataKeys.EDITOR.name to ide.editor(path), CommonDataKeys.VIRTUAL_FILE.name to ide.file(path),
                CommonDataKeys.PSI_FILE.name to PsiManager.getInstance(ide.project).findFile(ide.file(path)))
        }
        val event = AnActionEvent.createFromAnAction(action, { data[it] }, if (a.size > 1) "EditorPopup" else "MainMenu")
        action.update(event)
        val p = event.presentation
        ide.println("action ${p.text}: enabled=${p.isEnabled} visible=${p.isVisible}")
        if (p.isEnabledAndVisible) action.actionPerformed(event)
    }

    /** png ID FILE [WIDTHxHEIGHT]: paints the tool window's component, laid out at that size, into a PNG. */
    private fun png(ide: StandInIde, a: List<String>) {
        val (w, h) = (a.getOrNull(2) ?: "1200x600").split('x').map { it.toInt() }
        paintPng(toolWindow(ide, a[0]).component, w, h, File(a[1]))
        ide.println("painted ${a[0]} to ${a[1]}")
    }

    /** banner FILE [LINK]: opens the file and lists its editor banners; with LINK, clicks that link. */
    private fun banner(ide: StandInIde, a: List<String>) {
        val file = ide.file(a[0])
        onEdt { FileEditorManager.getInstance(ide.project).openFile(file, true) }
        val panels = EditorNotifications.getInstance(ide.project).getBanners(file).filterIsInstance<EditorNotificationPanel>()
        if (a.size > 1) {
            onEdt { (panels.firstOrNull { a[1] in it.linkTexts } ?: error("no banner link ${a[1]}")).clickLink(a[1]) }
            return ide.println("clicked ${a[1]}")
        }
        if (panels.isEmpty()) ide.println("banner: none")
        panels.forEach { ide.println("banner: ${it.text} ${it.linkTexts.joinToString(" ") { l -> "[$l]" }}") }
    }

    /** combo ID LABEL [VALUE]: the combo box after that label, its items and selection; with VALUE, selects it. */
    private fun combo(ide: StandInIde, a: List<String>) {
        val box = onEdt { after(selectedTab(ide, a[0]), a[1]) as JComboBox<*> }
        a.getOrNull(2)?.let { value -> onEdt { box.selectedItem = value } }
        onEdt { ide.println("${a[1]} ${(0 until box.itemCount).map { box.getItemAt(it) }} selected ${box.selectedItem}") }
    }

    /** tree ID [NODE]: the nodes of the selected tab's tree, indented; with NODE, selects the first node with that text. */
    private fun tree(ide: StandInIde, a: List<String>) {
        val tree = onEdt { find<JTree>(selectedTab(ide, a[0])).first() }
        val nodes = onEdt { (tree.model.root as DefaultMutableTreeNode).preorderEnumeration().toList().drop(1).map { it as DefaultMutableTreeNode } }
        a.getOrNull(1)?.let { text ->
            val node = nodes.firstOrNull { it.toString() == text } ?: error("no node $text")
            onEdt { tree.selectionPath = TreePath(node.path) }
            return ide.println("selected $text")
        }
        for (node in nodes) ide.println("  ".repeat(node.level - 1) + node + if (onEdt { tree.isPathSelected(TreePath(node.path)) }) "  <selected>" else "")
    }

    /** click ID TEXT: clicks the first occurrence of TEXT in a text pane of the tool window's selected tab. */
    private fun click(ide: StandInIde, a: List<String>) = onEdt {
        val pane = find<JTextComponent>(selectedTab(ide, a[0])).first { a[1] in it.text }
        pane.setSize(pane.preferredSize)
        val r = pane.modelToView2D(pane.text.indexOf(a[1]) + 1)
        val event = MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x.toInt() + 1, r.y.toInt() + 1, 1, false)
        pane.mouseListeners.forEach { it.mouseClicked(event) }
        ide.println("clicked ${a[1]}")
    }

    private fun toolWindow(ide: StandInIde, id: String) =
        ToolWindowManager.getInstance(ide.project).getToolWindow(id) ?: error("no tool window $id")

    private fun selectedTab(ide: StandInIde, id: String): Component =
        toolWindow(ide, id).contentManager.selectedContent?.component ?: error("tool window $id has no tab")
}
