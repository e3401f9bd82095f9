/*
 * Keeps one project-wide styled document of sync log text and shows it in a read-only text pane,
 * installed as a fixed tab with a Sync/Clear toolbar in the Sync tool window. Every write goes
 * through print, whether it comes from println, printlnTimestamped or appendProcessOutputChunk.
 * Print queues the work on the EDT, installs the tab on demand through ensureInitialized, picks a
 * color by content type and appends at the end. The document is held by the service, not the tab,
 * so disposing the tab clears only textPane and harmonyContent, and a later install shows the same
 * accumulated text.
 */
package org.lorvenor.kmp.tools.ohos.sync.ui

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Container
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import org.lorvenor.kmp.tools.ohos.sync.actions.ClearConsoleAction
import org.lorvenor.kmp.tools.ohos.sync.actions.SyncAction

@Service(Service.Level.PROJECT)
class OhosSyncConsole(private val project: Project) {

    /** Created lazily on first use by [logStyledDocument]. */
    private var logDocument: DefaultStyledDocument? = null

    companion object {
        /** Id of the Sync tool window. */
        const val HARMONY_SYNC_TOOL_WINDOW_ID = "HarmonyOSSync"
        /** Display title for the sync log tab. */
        const val HARMONY_SYNC_TAB_TITLE = "Sync"
        /** Marks our [Content] so it can be found again among the tool window's contents. */
        private val CONTENT_MARKER: Key<Boolean> = Key.create("org.lorvenor.kmp.tools.ohos.sync.harmonySyncToolWindowTab")
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("")
        private val ANSI_CSI_OR_OSC = Regex("")
        private val ORPHAN_CSI_SGR = Regex("")

        /**
         * Used by printlnTimestamped; each call reads the clock, so every line gets its own time.
         */
        fun formatLocalTime(): String = LocalTime.now().format(TIME_FORMAT)

        /**
         * A JTextPane shows escape sequences as raw characters, so they are removed here in order:
         * first ANSI_CSI_OR_OSC matches, then ORPHAN_CSI_SGR matches from what remains.
         */
        fun stripAnsiForPlainSwing(text: String): String {
            var s = ANSI_CSI_OR_OSC.replace(text, "")
            s = ORPHAN_CSI_SGR.replace(s, "")
            // The final replacement runs only when an ESC character (U+001B) survives both regex
            // passes; otherwise the string is returned as the regexes left it.
            if (s.indexOf('\u001B') >= 0) {
                s = s.replace("", "")
            }
            return s
        }
    }

    /**
     * Creating the document here instead of in the pane lets print write text before any tab
     * exists. That text then shows up once a pane is built on this document.
     */
    private fun logStyledDocument(): DefaultStyledDocument =
        logDocument ?: DefaultStyledDocument().also { logDocument = it }

    /**
     * The pane that renders logDocument. It is null before install and after the tab is disposed,
     * so print and clear only reach it through safe calls.
     */
    private var textPane: JTextPane? = null

    /** The log tab registered in the Sync tool window. */
    private var harmonyContent: Content? = null

    /**
     * Installs the Sync log tab into the main Sync tool window (idempotent).
     */
    fun installIntoToolWindow(toolWindow: ToolWindow) {
        // Scanning for the marker makes repeat calls reuse an existing tab instead of adding a
        // duplicate. It also recovers the pane reference when only the content was known.
        val cm = toolWindow.contentManager
        for (i in 0 until cm.contentCount) {
            val c = cm.getContent(i) ?: continue
            if (c.getUserData(CONTENT_MARKER) == true) {
                harmonyContent = c
                c.isCloseable = false
                if (textPane == null) {
                    // The content's component is the panel built below, so a depth-first search
                    // reaches the pane inside the scroll pane.
                    textPane = findTextPane(c.component as java.awt.Container)
                }
                return
            }
        }

        // Only reached when no marked tab exists.
        val pane = JTextPane(logStyledDocument()).apply {
            isEditable = false
            // Uses the console font name and size from the global editor color scheme.
            font = UIUtil.getFontWithFallback(
                EditorColorsManager.getInstance().globalScheme.consoleFontName,
                java.awt.Font.PLAIN,
                EditorColorsManager.getInstance().globalScheme.consoleFontSize
            )
            background = JBColor.namedColor("TextField.background", UIUtil.getTextFieldBackground())
            foreground = JBColor.namedColor("TextField.foreground", UIUtil.getTextFieldForeground())
        }

        val scrollPane = JBScrollPane(pane)

        val actionGroup = DefaultActionGroup()
        actionGroup.add(SyncAction())
        actionGroup.add(ClearConsoleAction())

        // Passing false makes the toolbar vertical, which is why it sits on the WEST edge. Setting
        // targetComponent gives the Sync and Clear actions the pane as their data context.
        val toolbar = ActionManager.getInstance().createActionToolbar("OhosSyncConsoleToolbar", actionGroup, false)
        toolbar.targetComponent = pane

        val panel = JPanel(BorderLayout()).apply {
            add(toolbar.component, BorderLayout.WEST)
            add(scrollPane, BorderLayout.CENTER)
        }

        val content = ContentFactory.getInstance().createContent(panel, HARMONY_SYNC_TAB_TITLE, true).apply {
            isCloseable = false
            isPinnable = false
            putUserData(CONTENT_MARKER, true)
            // Dropping both references makes the next ensureInitialized reinstall the tab.
            // logDocument is kept, so earlier output reappears.
            setDisposer {
                harmonyContent = null
                textPane = null
            }
        }
        cm.addContent(content)
        harmonyContent = content
        textPane = pane
    }

    /**
     * Resolve the HarmonyOS sync tool window and attach log UI if missing.
     */
    fun ensureHarmonySyncToolWindowContent() {
        val twm = ToolWindowManager.getInstance(project)
        // If the tool window is not registered, nothing is installed. print still appends to the
        // document, but no pane shows it.
        val tw = twm.getToolWindow(HARMONY_SYNC_TOOL_WINDOW_ID) ?: return
        installIntoToolWindow(tw)
    }

    /**
     * Checks the root itself first, then each child in component order, recursing into containers.
     * It returns the first JTextPane found, or null if there is none.
     */
    private fun findTextPane(root: Container): JTextPane? {
        if (root is JTextPane) return root
        for (i in 0 until root.componentCount) {
            val c = root.getComponent(i)
            when (c) {
                is JTextPane -> return c
                is Container -> findTextPane(c)?.let { return it }
            }
        }
        return null
    }

    /** Returns the Sync log tab, or null if it is not installed. */
    fun getHarmonyContentOrNull(): Content? = harmonyContent

    private fun ensureInitialized() {
        // Both references must be present. If either one is missing, the install path runs again.
        if (textPane != null && harmonyContent != null) {
            return
        }
        ensureHarmonySyncToolWindowContent()
    }

    /**
     * Clears existing logs in the console.
     */
    fun clear() {
        // A clear queued after earlier prints runs after them on the EDT, so it removes their
        // text. Nothing happens if no document was ever created.
        ApplicationManager.getApplication().invokeLater {
            val doc = logDocument ?: return@invokeLater
            if (doc.length > 0) {
                doc.remove(0, doc.length)
            }
            textPane?.caretPosition = 0
        }
    }

    /**
     * Focuses and shows the Harmony Sync log tab in the main Sync tool window.
     */
    fun show() {
        ApplicationManager.getApplication().invokeLater {
            ensureInitialized()
            // Runs after ensureInitialized; if the tool window or tab still cannot be resolved,
            // show does nothing.
            val tw = ToolWindowManager.getInstance(project).getToolWindow(HARMONY_SYNC_TOOL_WINDOW_ID) ?: return@invokeLater
            val content = harmonyContent ?: return@invokeLater

            tw.show(null)
            tw.contentManager.setSelectedContent(content)
        }
    }

    /**
     * Appends a string to the console.
     */
    fun print(text: String, type: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT) {
        // Each call is queued separately, so text appears in call order even when print is called
        // from background threads.
        ApplicationManager.getApplication().invokeLater {
            ensureInitialized()
            val doc = logStyledDocument()
            val attrs = SimpleAttributeSet()
            // Falls back to the theme's text-field foreground when no pane exists yet, so the text
            // still gets a sensible default color.
            val defaultFg = textPane?.foreground
                ?: JBColor.namedColor("TextField.foreground", UIUtil.getTextFieldForeground())
            val color: Color = when (type) {
                // Error and system output use fixed JBColor light/dark pairs. Every other type,
                // including NORMAL_OUTPUT, uses the default foreground.
                ConsoleViewContentType.ERROR_OUTPUT -> JBColor(Color(0xD2, 0x4B, 0x3C), Color(0xFF, 0x6B, 0x68))
                ConsoleViewContentType.SYSTEM_OUTPUT -> JBColor(Color(0x2F, 0x73, 0x37), Color(0x49, 0x9C, 0x54))
                else -> defaultFg
            }
            StyleConstants.setForeground(attrs, color)
            StyleConstants.setBold(attrs, false)
            doc.insertString(doc.length, text, attrs)
            // Moving the caret to the end keeps the view scrolled to the newest output.
            textPane?.caretPosition = doc.length
        }
    }

    /**
     * Appends a string followed by a new line to the console.
     */
    fun println(text: String, type: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT) {
        // The newline goes in the same insert as the text. For example, println("done") appends
        // "done\n" with one color.
        print(text + "\n", type)
    }

    /**
     * Writes one output line prefixed with the current local time.
     */
    fun printlnTimestamped(text: String, type: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT) {
        println("[${formatLocalTime()}] $text", type)
    }
    /**
     * No newline is added, so chunk boundaries never break lines on their own. Escape sequences
     * are stripped before the text reaches the document.
     */
    fun appendProcessOutputChunk(text: String) {
        print(stripAnsiForPlainSwing(text), ConsoleViewContentType.NORMAL_OUTPUT)
    }
}
