/*
 * Provides the settings editor for a Harmony run configuration, with a General tab holding the
 * build mode and a Debugger tab that edits LLDB startup commands as a vertical list of one-line
 * text fields. The command list lives in two places that are kept in step: the Swing rows in
 * lineEditorsPanel and the parallel list lldbLineFields. Every toolbar edit reads the current
 * texts with linesFromFields, changes that plain list, then calls rebuildLldbLines to recreate all
 * rows and focus the target one. Edits act on the focused row, or on row 0 when no row has focus.
 * resetEditorFrom loads stored options into the widgets, and applyEditorTo writes back the build
 * mode and the trimmed non-blank lines.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.KeyboardFocusManager
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.border.Border

class HarmonySettingsEditor(private val project: Project) : SettingsEditor<HarmonyRunConfiguration>() {

    /**
     * applyEditorTo stores "debug" whenever the selection is not a String.
     */
    private val buildModeComboBox: ComboBox<String> = ComboBox(arrayOf("debug", "release"))

    /** One row per LLDB startup line; focus drives toolbar enablement. */
    private val lldbLineFields = mutableListOf<JBTextField>()

    /**
     * A Y-axis BoxLayout honours each child's maximumSize, which is why every row goes through
     * setRowFullWidth.
     */
    private val lineEditorsPanel: JPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        border = JBUI.Borders.empty()
        // Clicks that aren't on a [JBTextField] resolve to this panel.
        addMouseListener(object : MouseAdapter() {
            // A left click on empty panel space drops focus from the rows, which removes the focus
            // outline and makes the toolbar act on row 0 again.
            override fun mousePressed(e: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(e)) return
                clearFocusFromLldbLineFieldsIfNeeded()
            }
        })
    }

    private val lldbStartupScroll: JBScrollPane = JBScrollPane(lineEditorsPanel).apply {
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
        preferredSize = Dimension(480, 220)
        border = JBUI.Borders.customLine(JBColor.namedColor("Component.borderColor", JBColor.border()), 1)
        // When the rows are shorter than the viewport, clicks below the last row land on the
        // viewport rather than the panel, so it needs its own listener.
        viewport.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(e)) return
                clearFocusFromLldbLineFieldsIfNeeded()
            }
        })
        // Background-only clicks on the scroll pane (padding around viewport/panel).
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(e)) return
                // Only presses whose source is the scroll pane itself count, so events arriving
                // from child components are ignored here.
                if (e.source !== this@apply) return
                clearFocusFromLldbLineFieldsIfNeeded()
            }
        })
    }

    private fun clearFocusFromLldbLineFieldsIfNeeded() {
        // Focus is cleared only when an LLDB row owns it, so clicks here never take focus from
        // unrelated widgets such as the build mode combo.
        if (lldbLineFields.none { it.isFocusOwner }) return
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner()
    }

    private val lldbStartupCommandsPanel: JPanel = JPanel(BorderLayout()).apply {
        border = JBUI.Borders.emptyTop(4)

        add(
            ActionManager.getInstance()
                .createActionToolbar(
                    "HarmonyRunConfig.LldbStartupToolbar",
                    DefaultActionGroup().apply {
                        // This action has no update override, so it stays enabled; with no focused
                        // row it inserts after row 0.
                        add(object : AnAction("Add Line", "Insert an empty line after the focused line", AllIcons.General.Add) {
                            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

                            override fun actionPerformed(e: AnActionEvent) {
                                addLineAfterFocused()
                            }
                        })
                        add(object : AnAction("Remove Line", "Remove the focused line", AllIcons.General.Remove) {
                            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

                            override fun update(e: AnActionEvent) {
                                // Disabled only when there are no rows or the only row is empty,
                                // which matches the early return in removeFocusedLine; for
                                // example, a single row "bt" is removable and leaves one empty
                                // row.
                                e.presentation.isEnabled =
                                    lldbLineFields.isNotEmpty() &&
                                        (lldbLineFields.size > 1 || lldbLineFields.any { it.text.isNotEmpty() })
                            }

                            override fun actionPerformed(e: AnActionEvent) {
                                removeFocusedLine()
                            }
                        })
                        add(object : AnAction("Move Up", "Move focused line up", AllIcons.Actions.MoveUp) {
                            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

                            override fun update(e: AnActionEvent) {
                                // Update runs on the EDT as declared above, so reading Swing focus
                                // state through canMoveLineUp is done on the UI thread.
                                e.presentation.isEnabled = canMoveLineUp()
                            }

                            override fun actionPerformed(e: AnActionEvent) {
                                moveFocusedLineUp()
                            }
                        })
                        add(object : AnAction("Move Down", "Move focused line down", AllIcons.Actions.MoveDown) {
                            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

                            override fun update(e: AnActionEvent) {
                                e.presentation.isEnabled = canMoveLineDown()
                            }

                            override fun actionPerformed(e: AnActionEvent) {
                                moveFocusedLineDown()
                            }
                        })
                    },
                    true,
                )
                .run {
                    // The toolbar takes its data context from the scroll pane holding the rows.
                    targetComponent = lldbStartupScroll
                    component
                },
            BorderLayout.NORTH,
        )
        add(lldbStartupScroll, BorderLayout.CENTER)
    }.also { rebuildLldbLines(listOf(""), focusIndex = 0) }

    /**
     * The filler added with addComponentFillVertically takes the spare height, so the build mode
     * row stays at the top.
     */
    private val generalPanel: JPanel = FormBuilder.createFormBuilder()
        .addLabeledComponent(JBLabel("Build Mode:"), buildModeComboBox, 1, false)
        .addComponentFillVertically(JPanel(), 0)
        .panel

    private val rootPanel: JPanel = JPanel(BorderLayout()).apply {
        val tabs = JBTabbedPane()
        tabs.addTab("General", generalPanel)
        tabs.addTab("Debugger", lldbStartupCommandsPanel)
        add(tabs, BorderLayout.CENTER)
    }

    private fun configureLldbLineFont(field: JBTextField) {
        // The row font follows the global editor scheme's console font; any Throwable while
        // reading it falls back to 13 pt monospaced.
        try {
            val scheme = EditorColorsManager.getInstance().globalScheme
            field.font = Font(scheme.consoleFontName, Font.PLAIN, scheme.consoleFontSize)
        } catch (_: Throwable) {
            field.font = Font(Font.MONOSPACED, Font.PLAIN, 13)
        }
        field.background = JBColor.namedColor("TextField.background", UIUtil.getTextFieldBackground())
        field.foreground = JBColor.namedColor("TextField.foreground", UIUtil.getTextFieldForeground())
        field.caretColor = JBColor.namedColor("TextField.caretForeground", field.foreground)
        field.border = JBUI.Borders.empty(4, 8)
        // Caret stays hidden until the field gains focus.
        field.caret.isVisible = false
    }

    /**
     * Two named theme colours are tried in turn before the fixed light/dark pair is used.
     */
    private fun getLldbRowOutlineHighlight(): JBColor =
        JBColor.namedColor("Link.activeForeground", JBColor.namedColor("Link.foreground", JBColor(0x3B7DDD, 0x6B9EFA)))

    private fun lldbRowInnerLineBorder(showHighlight: Boolean): Border =
        BorderFactory.createLineBorder(
            if (showHighlight) {
                getLldbRowOutlineHighlight()
            } else {
                // A fully transparent 1 px line keeps the same inset as the highlighted border, so
                // rows do not shift when the outline appears or disappears.
                Color(0, 0, 0, 0)
            },
            1,
        )

    /**
     * The outer empty border adds zero inset; only the inner line affects size.
     */
    private fun lldbRowWrapBorder(showHighlight: Boolean): Border =
        BorderFactory.createCompoundBorder(
            JBUI.Borders.empty(0, 0, 0, 0),
            lldbRowInnerLineBorder(showHighlight),
        )

    private fun wrapFieldWithOutline(field: JBTextField): JPanel {
        val wrap = JPanel(BorderLayout()).apply {
            alignmentX = Component.LEFT_ALIGNMENT
        }

        // A one-element array gives the listeners and refreshOutline a shared mutable hover flag
        // for this row.
        val hovered = booleanArrayOf(false)

        field.addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) {
                field.caret.isVisible = true
                refreshOutline(wrap, field, hovered)
            }

            override fun focusLost(e: FocusEvent) {
                field.caret.isVisible = false
                field.repaint()
                refreshOutline(wrap, field, hovered)
            }
        })

        val hoverSync = object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                // While the field is focused, entering does not set the flag, so a row that gained
                // focus first shows no hover outline after it loses focus until the mouse
                // re-enters.
                if (field.isFocusOwner) return
                hovered[0] = true
                refreshOutline(wrap, field, hovered)
            }

            override fun mouseExited(e: MouseEvent) {
                hovered[0] = false
                // While focused, the outline already shows, so the refresh is deferred to
                // focusLost.
                if (!field.isFocusOwner) refreshOutline(wrap, field, hovered)
            }
        }

        field.addMouseListener(hoverSync)

        wrap.add(field, BorderLayout.CENTER)
        // Sets the initial border before the row is shown, using the current focus and the false
        // hover flag.
        refreshOutline(wrap, field, hovered)
        return wrap
    }

    /** Lets the row stretch to full width, at least one text field tall. */
    private fun setRowFullWidth(row: JComponent) {
        // The height is at least one default JBTextField tall, and the width is unbounded, so
        // BoxLayout stretches the row across the panel but never taller.
        val h = row.preferredSize.height.coerceAtLeast(JBTextField().preferredSize.height)
        row.maximumSize = Dimension(Integer.MAX_VALUE, h)
        row.alignmentX = Component.LEFT_ALIGNMENT
    }

    /**
     * All old fields and their listeners are discarded and new ones built, so any pending text
     * must be read with linesFromFields before calling this.
     */
    private fun rebuildLldbLines(lines: List<String>, focusIndex: Int?) {
        lineEditorsPanel.removeAll()
        lldbLineFields.clear()
        // An empty input becomes one empty row, so lldbLineFields is never empty after a rebuild.
        val nonEmpty = lines.ifEmpty { listOf("") }
        for (text in nonEmpty) {
            val field = JBTextField(text).apply {
                configureLldbLineFont(this)
            }
            lldbLineFields.add(field)
            val wrap = wrapFieldWithOutline(field)
            setRowFullWidth(wrap)
            lineEditorsPanel.add(wrap)
        }
        lineEditorsPanel.revalidate()
        lineEditorsPanel.repaint()
        // The focus target is clamped to the valid range, so 5 with three rows focuses row 2 and
        // null focuses row 0.
        val idx = (focusIndex ?: 0).coerceIn(0, (lldbLineFields.size - 1).coerceAtLeast(0))
        // requestFocusInWindow may fail when the window is not active; later edits then fall back
        // to row 0 through effectiveLineIndex.
        lldbLineFields.getOrNull(idx)?.requestFocusInWindow()
    }

    private fun linesFromFields(): MutableList<String> = lldbLineFields.map { it.text }.toMutableList()

    private fun focusedLineIndex(): Int? {
        val i = lldbLineFields.indexOfFirst { it.isFocusOwner }
        return i.takeIf { it >= 0 }
    }

    /**
     * With no focused row, every edit and every enable check treats row 0 as the current one.
     */
    private fun effectiveLineIndex(): Int = focusedLineIndex() ?: 0

    private fun addLineAfterFocused() {
        val lines = linesFromFields()
        if (lines.isEmpty()) {
            rebuildLldbLines(listOf(""), 0)
            return
        }
        // For example, with row 1 of 3 focused, an empty line is inserted at index 2 and receives
        // focus.
        val insertAfter = effectiveLineIndex().coerceIn(0, lines.lastIndex)
        lines.add(insertAfter + 1, "")
        rebuildLldbLines(lines, insertAfter + 1)
    }

    private fun removeFocusedLine() {
        val lines = linesFromFields()
        if (lines.isEmpty()) return
        val idx = effectiveLineIndex().coerceIn(0, lines.lastIndex)
        // A lone empty row is kept so that the list always has at least one row to edit.
        if (lines.size == 1 && lines[0].isEmpty()) return
        lines.removeAt(idx)
        if (lines.isEmpty()) {
            lines.add("")
        }
        // Removing the last of three rows (index 2) leaves two, and focus moves to index 1;
        // removing an earlier row focuses the row that moved into its place.
        val newCaret = idx.coerceAtMost(lines.lastIndex)
        rebuildLldbLines(lines, newCaret)
    }

    private fun canMoveLineUp(): Boolean {
        if (lldbLineFields.size < 2) return false
        val i = effectiveLineIndex()
        // With nothing focused the index is 0, so Move Up is disabled.
        return i > 0
    }

    private fun canMoveLineDown(): Boolean {
        if (lldbLineFields.size < 2) return false
        val i = effectiveLineIndex()
        // With nothing focused, Move Down is enabled whenever there are two or more rows and moves
        // row 0.
        return i < lldbLineFields.lastIndex
    }

    private fun moveFocusedLineUp() {
        val lines = linesFromFields()
        if (lines.size < 2) return
        val i = effectiveLineIndex().coerceIn(0, lines.lastIndex)
        if (i <= 0) return
        // Swapping the pair then rebuilding with focus on i - 1 keeps the moved line selected, so
        // repeated Move Up presses keep carrying the same line.
        val t = lines[i - 1]
        lines[i - 1] = lines[i]
        lines[i] = t
        rebuildLldbLines(lines, i - 1)
    }

    private fun moveFocusedLineDown() {
        val lines = linesFromFields()
        if (lines.size < 2) return
        val i = effectiveLineIndex().coerceIn(0, lines.lastIndex)
        if (i >= lines.lastIndex) return
        val t = lines[i + 1]
        lines[i + 1] = lines[i]
        lines[i] = t
        rebuildLldbLines(lines, i + 1)
    }

    /**
     * The same rootPanel instance is returned on every call; the widgets are built once when the
     * editor is constructed.
     */
    override fun createEditor(): JComponent = rootPanel

    override fun resetEditorFrom(configuration: HarmonyRunConfiguration) {
        val options = configuration.configOptions
        buildModeComboBox.selectedItem = options.buildMode
        val cmds = options.lldbStartupCommands
        // rebuildLldbLines already turns an empty list into one empty row, so both branches give
        // the same result.
        if (cmds.isEmpty()) {
            rebuildLldbLines(listOf(""), 0)
        } else {
            rebuildLldbLines(cmds, 0)
        }
    }

    override fun applyEditorTo(configuration: HarmonyRunConfiguration) {
        val options = configuration.configOptions
        val buildModeValue = buildModeComboBox.selectedItem as? String
        options.buildMode = buildModeValue ?: "debug"
        // Each line is trimmed and blank lines are dropped, so ["  bt ", "", " "] is stored as
        // ["bt"]; the UI keeps the untrimmed text until the next reset.
        options.lldbStartupCommands = buildList {
            for (line in linesFromFields()) {
                val v = line.trim()
                if (v.isNotEmpty()) add(v)
            }
        }
    }

    private fun showHighlightOutline(field: JBTextField, hovered: BooleanArray): Boolean {
        // The outline shows while the field is focused or hovered; refreshOutline calls this from
        // both focus and mouse listeners.
        return field.isFocusOwner || hovered[0]
    }

    private fun refreshOutline(wrap: JPanel, field: JBTextField, hovered: BooleanArray) {
        // A new border is built on each refresh; revalidate and repaint make the change visible
        // right away.
        wrap.border = lldbRowWrapBorder(showHighlightOutline(field, hovered))
        wrap.revalidate()
        wrap.repaint()
    }
}
