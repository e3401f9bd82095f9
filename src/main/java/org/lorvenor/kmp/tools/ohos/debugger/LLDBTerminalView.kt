/*
 * Provides an interactive LLDB console: a ConsoleView that wraps a standard IDE text console and
 * adds a one-line command input below it. Pressing Enter passes the trimmed text to
 * executeCommand. That method either maps a few stepping words onto LLDBDebugProcess calls or
 * forwards the command to the process's serviceWrapper and prints the reply when its callback
 * fires. Up and Down browse a command history through a cursor index. Every other ConsoleView call
 * is passed straight to the wrapped console.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField

import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class LLDBTerminalView(private val project: Project,private val process: LLDBDebugProcess) : ConsoleView {

    /**
     * All printed text, both from this class and from outside callers, ends up in this console.
     */
    private val innerConsoleView: ConsoleView =
        TextConsoleBuilderFactory.getInstance().createBuilder(project).console
    private val inputField: JBTextField = JBTextField()
    private val mainPanel: JPanel = JPanel(BorderLayout())
    private val commandHistory = mutableListOf<String>()
    /**
     * -1 means the user is not browsing history; any other value is the index of the entry
     * currently shown in the input field.
     */
    private var historyIndex = -1

    companion object {
        private val LOG = Logger.getInstance(LLDBTerminalView::class.java)
    }

    /**
     * The console goes in the centre and the prompt plus input field along the bottom. The key
     * listener is attached before the welcome text is printed.
     */
    init {
        LOG.info("init LLDB Terminal View")
        val scrollPane = JBScrollPane(innerConsoleView.component)
        mainPanel.add(scrollPane, BorderLayout.CENTER)
        val inputPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, JBColor.border()),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)
            )
            background = JBColor.background()
            val promptLabel = JLabel("(lldb) ").apply {
                font = EditorColorsManager.getInstance().globalScheme.getFont(EditorFontType.CONSOLE_PLAIN)
                // The JBColor(light, dark) pair is the fallback used when the current theme does
                // not define the named key.
                foreground = JBColor.namedColor("Console.Command.foreground", JBColor(0x00AA00, 0x00DD00))
            }
            add(promptLabel, BorderLayout.WEST)
            inputField.apply {
                font = EditorColorsManager.getInstance().globalScheme.getFont(EditorFontType.CONSOLE_PLAIN)
                background = JBColor.background()
                foreground = JBColor.foreground()
                caretColor = JBColor.foreground()
                emptyText.text = "Enter LLDB command..."
                border = BorderFactory.createEmptyBorder(2, 5, 2, 5)

                isEditable = true
                isFocusable = true
                // requestFocusInWindow only works once the field is displayable, so the request is
                // deferred until after construction, giving the panel a chance to be added to a
                // window.
                SwingUtilities.invokeLater {this.requestFocusInWindow() }
            }
            add(inputField, BorderLayout.CENTER)
        }
        mainPanel.add(inputPanel, BorderLayout.SOUTH)
        setupInputField()
        printWelcomeMessage()
    }

    private fun setupInputField() {
        inputField.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_ENTER -> {
                        val command = inputField.text.trim()
                        // Blank or whitespace-only input does nothing: it is not executed or
                        // recorded, and the field keeps its text.
                        if (command.isNotEmpty()) {
                            executeCommand(command)
                            inputField.text = ""
                        }
                    }
                    // The first Up press jumps to the newest entry, and later presses move to
                    // older ones, stopping at index 0. For example, with history [a, b, c],
                    // repeated Up shows c, b, a, a.
                    KeyEvent.VK_UP -> {
                        if (commandHistory.isNotEmpty()) {
                            if (historyIndex == -1) {
                                historyIndex = commandHistory.size - 1
                            } else if (historyIndex > 0) {
                                historyIndex--
                            }
                            inputField.text = commandHistory[historyIndex]
                        }
                    }
                    KeyEvent.VK_DOWN -> {
                        // Down only acts while browsing. Going past the newest entry leaves
                        // browsing mode and clears the field.
                        if (commandHistory.isNotEmpty() && historyIndex != -1) {
                            if (historyIndex < commandHistory.size - 1) {
                                historyIndex++
                                inputField.text = commandHistory[historyIndex]
                            } else {
                                historyIndex = -1
                                inputField.text = ""
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Every command, shortcuts included, is added to history and resets the browse cursor.
     * Shortcuts are matched exactly, so "next 2" or "N" is not a shortcut and is sent to LLDB
     * instead. Each shortcut branch returns early and never reaches the interpreter.
     */
    private fun executeCommand(command: String) {
        LOG.info("LLDB command: $command")
        commandHistory.add(command)
        historyIndex = -1
        printCommand(command)
        when (command.trim()) {
            "next", "n" -> {
                printInfo("Step Over...")
                process.startStepOver(null)
                return
            }
            "step", "s" -> {
                printInfo("Step Into...")
                process.startStepInto(null)
                return
            }
            "finish" -> {
                printInfo("Step Out...")
                process.startStepOut(null)
                return
            }
            "continue", "c" -> {
                printInfo("Continue...")
                process.resume(null)
                return
            }
        }
        val serviceWrapper = process.serviceWrapper
        // The echoed command is already printed; the reply appears only when serviceWrapper
        // invokes this callback.
        serviceWrapper.executeTerminalCommand(command) { response ->
            printOutput(response)
        }
    }

    private fun printWelcomeMessage() {
        printInfo("LLDB Terminal — interactive CLI")
        printInfo("Any LLDB command is forwarded to the interpreter (HandleCommand).")
        printInfo("IDE shortcuts (use debug UI actions):")
        printInfo("  n / next      - Step Over")
        printInfo("  s / step      - Step Into")
        printInfo("  finish        - Step Out")
        printInfo("  c / continue  - Continue")
        printInfo("  process interrupt - Pause inferior (async)")
        printInfo("")
    }

    private fun printCommand(command: String) {
        innerConsoleView.print("(lldb) $command\n", ConsoleViewContentType.USER_INPUT)
    }

    /**
     * Adds a newline when the reply lacks one, so the next echoed command starts on its own line.
     * An empty reply prints just a newline.
     */
    fun printOutput(output: String) {
        innerConsoleView.print(output, ConsoleViewContentType.NORMAL_OUTPUT)
        if (!output.endsWith("\n")) {
            innerConsoleView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
        }
    }

    private fun printInfo(message: String) {
        innerConsoleView.print("$message\n", ConsoleViewContentType.SYSTEM_OUTPUT)
    }

    /**
     * Public so that other code can report failures in this console; the "Error: " prefix is
     * always added.
     */
    fun printError(message: String) {
        innerConsoleView.print("Error: $message\n", ConsoleViewContentType.ERROR_OUTPUT)
    }

    override fun getComponent(): JComponent = mainPanel

    override fun getPreferredFocusableComponent(): JComponent = inputField

    /**
     * From here down, each ConsoleView method simply forwards to the wrapped console, so output,
     * filters, hyperlinks and pausing behave as they do in a standard console.
     */
    override fun print(text: String, contentType: ConsoleViewContentType) {
        innerConsoleView.print(text, contentType)
    }

    override fun clear() {
        innerConsoleView.clear()
    }

    override fun scrollTo(offset: Int) {
        innerConsoleView.scrollTo(offset)
    }

    override fun attachToProcess(processHandler: ProcessHandler) {
        innerConsoleView.attachToProcess(processHandler)
    }

    override fun setOutputPaused(value: Boolean) {
        innerConsoleView.setOutputPaused(value)
    }

    override fun isOutputPaused(): Boolean = innerConsoleView.isOutputPaused

    override fun hasDeferredOutput(): Boolean = innerConsoleView.hasDeferredOutput()

    override fun performWhenNoDeferredOutput(runnable: Runnable) {
        innerConsoleView.performWhenNoDeferredOutput(runnable)
    }

    override fun setHelpId(helpId: String) {
        innerConsoleView.setHelpId(helpId)
    }

    override fun addMessageFilter(filter: Filter) {
        innerConsoleView.addMessageFilter(filter)
    }

    override fun printHyperlink(hyperlinkText: String, info: HyperlinkInfo?) {
        innerConsoleView.printHyperlink(hyperlinkText, info)
    }

    override fun getContentSize(): Int = innerConsoleView.contentSize

    override fun canPause(): Boolean = innerConsoleView.canPause()

    override fun createConsoleActions(): Array<AnAction> = innerConsoleView.createConsoleActions()

    override fun allowHeavyFilters() {
        innerConsoleView.allowHeavyFilters()
    }

    /**
     * Disposing this view disposes the wrapped console that it created in its constructor.
     */
    override fun dispose() {
        innerConsoleView.dispose()
    }
}
