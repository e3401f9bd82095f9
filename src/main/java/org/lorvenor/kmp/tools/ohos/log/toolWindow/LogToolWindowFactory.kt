/*
 * Builds the Log tool window. It adds the log tab, sets up a keyboard shortcut once and reacts to
 * changes in the window manager. On each state change the listener checks whether this window is
 * the active one. If it is, the listener opens and runs the option checker and marks the search
 * filter for a rerun. If not, it closes the hilog query and the checker.
 */
package org.lorvenor.kmp.tools.ohos.log.toolWindow

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import java.awt.event.KeyEvent
import javax.swing.KeyStroke
import org.lorvenor.kmp.tools.ohos.log.base.checker.OptionChecker
import org.lorvenor.kmp.tools.ohos.log.hilog.dto.HiLogData
import org.lorvenor.kmp.tools.ohos.log.util.TabUtil

class LogToolWindowFactory : ToolWindowFactory {

    companion object {
        private const val ACTION_ID = "ActivateLogToolWindow"

        /**
         * This flag lives in the companion object, so the shortcut is attempted once for the class
         * and not once for each project.
         */
        @Volatile
        private var shortcutRegistered = false
    }

    override fun init(toolWindow: ToolWindow) {
        super.init(toolWindow)

        if (!shortcutRegistered) {
            // The flag is set before registration starts. If registration stops early, it is not
            // tried again.
            shortcutRegistered = true
            registerShortcut()
        }
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        TabUtil.addLogTab(project, toolWindow)

        // stateChanged fires for any change in the tool window manager. The else branch therefore
        // runs every time this window is not the active one.
        project.messageBus.connect().subscribe(ToolWindowManagerListener.TOPIC,
            object : ToolWindowManagerListener {
                override fun stateChanged() {
                    val toolWindowManager = ToolWindowManager.getInstance(project)
                    val activeToolWindow = toolWindowManager.activeToolWindowId
                    if (activeToolWindow == toolWindow.id) {
                        println("=== log selected ===")
                        OptionChecker.open(project)
                        OptionChecker.check()

                        // trigger filter search again
                        HiLogData.getInstance(project).searchTextFilterChanged = true
                    } else {
                        println("=== log unselected ===")
                        HiLogData.getInstance(project).closeHiLogQuery()
                        OptionChecker.close(project)
                    }
                }
            })
    }

    /**
     * Registers a keyboard shortcut for opening the Log tool window.
     *
     *
     * - macOS: Cmd + Shift + L
     * - Windows/Linux: Alt + Shift + L
     */
    private fun registerShortcut() {
        // If the keymap manager or the active keymap is missing, registration ends quietly.
        val keymapManager = KeymapManager.getInstance() ?: return
        val keymap = keymapManager.activeKeymap ?: return

        // check occupied
        if (keymap.getShortcuts(ACTION_ID).isNotEmpty()) return

        // bind shortcut
        val isMac = System.getProperty("os.name").lowercase().let {
            // On Mac systems os.name contains "mac", such as Mac OS X. Every other system gets the
            // Alt variant.
            it.contains("mac") || it.contains("darwin")
        }
        val keyStroke = if (isMac) {
            KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.META_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK)
        } else {
            KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.ALT_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK)
        }
        // A null second keystroke makes this a single-keystroke shortcut in the active keymap. It
        // is added only when the action had no shortcut, so a binding the user chose is kept.
        keymap.addShortcut(ACTION_ID, KeyboardShortcut(keyStroke, null))
    }
}
