/*
 * Embeds a table of disassembled instructions in the LLDB debug tab and keeps it following the
 * debugger's current instruction. refreshNow fetches rows on a pooled thread through
 * process.serviceWrapper, either from a remembered start address or centred on the current frame.
 * It then hands them to applyRows on the UI thread, which rebuilds the model, chooses a row to
 * select and scrolls only when that row is off screen. The rows list and stickyDisasmBaseAddr are
 * shared state: rows backs both selection lookup and the cell renderer, while the base address is
 * written by the worker and read by the next refresh. Toolbar buttons and a popup menu act on the
 * selected row to run to it or copy it.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Point
import java.awt.Rectangle
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSpinner
import javax.swing.JTable
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel

/**
 * Custom embedded disassembly panel for LLDB debug tab.
 */
class LLDBDisassemblyView(
    private val process: LLDBDebugProcess
) {
    /**
     * Limits for the context size: MIN_CONTEXT_LINES is the spinner's floor and the clamp floor in
     * refreshNow, while DEFAULT_STOP_AROUND_LINES is the spinner's start value, the fallback and
     * the cap for stop-triggered refreshes.
     */
    companion object {
        private val LOG = Logger.getInstance(LLDBDisassemblyView::class.java)
        private const val MIN_CONTEXT_LINES = 30
        private const val DEFAULT_STOP_AROUND_LINES = 50
        /** 从 sticky 基址读取时的最少指令条数 */
        private const val MIN_STICKY_INSTRUCTION_ROWS = 80
    }

    private val rootPanel = JPanel(BorderLayout())
    /**
     * Column 0 carries only an empty string; the shared renderer draws the current-instruction
     * arrow there from rows, not from the cell value.
     */
    private val tableModel = object : DefaultTableModel(
        arrayOf("", "Address", "Machine Code", "Mnemonic", "Operands", "Comment"),
        0
    ) {
        override fun isCellEditable(row: Int, column: Int): Boolean = false
    }
    private val table = JBTable(tableModel)
    private val scrollPane = JBScrollPane(table)
    private val statusLabel = JBLabel("Disassembly not loaded.")
    private val autoRefreshCheck = JBCheckBox("Auto refresh on stop", true)
    private val lockCurrentLineCheck = JBCheckBox("Lock current line", true)
    /**
     * Starts at 50, allows 30 to 2000 in steps of 10.
     */
    private val aroundCountSpinner = JSpinner(SpinnerNumberModel(DEFAULT_STOP_AROUND_LINES, MIN_CONTEXT_LINES, 2000, 10))
    private val refreshButton = JButton("Refresh")
    private val runToLineButton = JButton("Run To Selected Line")
    private val copyAddressButton = JButton("Copy Address")
    /**
     * Index i here matches model row i, because applyRows adds one model row per entry in the same
     * order; getSelectedInstruction and the renderer both rely on that.
     */
    private var rows: List<DisassemblyInstruction> = emptyList()
    /**
     * 反汇编起始基址：单步时若当前 PC 仍在该基址读取的窗口内则沿用，避免每次以 PC 为中心重新读取造成上下跳动。
     * 手动刷新或 PC 漂出窗口时重置。
     */
    @Volatile
    private var stickyDisasmBaseAddr: Long? = null

    val component: JComponent
        get() = rootPanel

    /**
     * Auto-resize is off so the preferred widths below are kept and wide operand text scrolls
     * horizontally instead of being squeezed.
     */
    init {
        table.setShowGrid(false)
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF)
        table.setFillsViewportHeight(false)
        table.rowHeight = 24
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION)
        table.columnModel.getColumn(0).preferredWidth = 36
        table.columnModel.getColumn(0).maxWidth = 48
        table.columnModel.getColumn(1).preferredWidth = 140
        table.columnModel.getColumn(2).preferredWidth = 220
        table.columnModel.getColumn(3).preferredWidth = 180
        table.columnModel.getColumn(4).preferredWidth = 460
        table.columnModel.getColumn(5).preferredWidth = 360
        installCurrentRowHighlighter()
        installContextMenu()

        val topBar = JPanel(FlowLayout(FlowLayout.LEFT, 8, 6))
        topBar.add(refreshButton)
        topBar.add(runToLineButton)
        topBar.add(copyAddressButton)
        topBar.add(autoRefreshCheck)
        topBar.add(lockCurrentLineCheck)
        topBar.add(JBLabel("Around:"))
        topBar.add(aroundCountSpinner)
        topBar.add(statusLabel)

        rootPanel.add(topBar, BorderLayout.NORTH)
        rootPanel.add(scrollPane, BorderLayout.CENTER)

        refreshButton.addActionListener { refreshNow("manual") }
        runToLineButton.addActionListener { runToSelectedLine() }
        copyAddressButton.addActionListener { copySelectedAddress() }
    }

    /**
     * The checkbox gate always applies; forceRefresh only bypasses the check that the disassembly
     * editor is active.
     */
    fun onDebuggerStopped(reason: String, forceRefresh: Boolean = false) {
        if (!autoRefreshCheck.isSelected) return
        if (!forceRefresh && !process.isDisassemblyEditorActive()) return
        refreshNow("stopped:$reason")
    }

    /**
     * Reads all Swing state (spinner, selection) on the calling thread before going to the
     * background, so it must be called from the UI thread.
     */
    fun refreshNow(trigger: String) {
        if (process.isEngineStopped || process.debugSession.project.isDisposed) return
        // 手动刷新时重置 sticky 基址；单步时若 PC 仍落在当前窗口内则沿用 sticky 基址
        if (trigger == "manual" || trigger.startsWith("manual")) stickyDisasmBaseAddr = null
        // A non-Int spinner value falls back to 50; otherwise it is clamped to 30..2000.
        val spinnerAround = (aroundCountSpinner.value as? Int)?.coerceIn(MIN_CONTEXT_LINES, 2000) ?: DEFAULT_STOP_AROUND_LINES
        // Stop-triggered refreshes are capped at 50: with the spinner at 200, a stop reads 50 each
        // side while a manual refresh reads 200.
        val around = if (trigger.startsWith("stopped")) minOf(spinnerAround, DEFAULT_STOP_AROUND_LINES) else spinnerAround
        // Remembered so the same instruction can be reselected after the table is rebuilt.
        val selectedAddressBefore = getSelectedInstruction()?.address
        // 至少 MIN_STICKY_INSTRUCTION_ROWS 条，最多 2048 条
        val wantInsns = (around * 2 + 1).coerceIn(MIN_STICKY_INSTRUCTION_ROWS, 2048)
        LOG.info(
            "[disassembly.refresh] trigger=$trigger around=$around wantInsns=$wantInsns stickyBase=${stickyDisasmBaseAddr?.let { "0x${it.toString(16)}" } ?: "null"} selectedBefore=${selectedAddressBefore?.let { "0x${it.toString(16)}" } ?: "null"}"
        )
        updateStatus("Loading ($trigger)...")
        ApplicationManager.getApplication().executeOnPooledThread {
            val refreshedRows = try {
                // 基址为空或为 0 时不走基址读取；sticky 窗口不含当前行时改为以当前帧为中心读取一次
                fun centered(): List<DisassemblyInstruction> {
                    val c = process.serviceWrapper.getDisassemblyAroundCurrentFrame(beforeCount = around, afterCount = around)
                    if (c.isNotEmpty()) stickyDisasmBaseAddr = c.first().address
                    return c
                }
                val base = stickyDisasmBaseAddr
                if (base != null && base != 0L) {
                    val sticky = process.serviceWrapper.getDisassemblyFromLoadAddress(
                        startLoadAddress = base, instructionCount = wantInsns
                    )
                    // The sticky window is reused only if it still contains the current
                    // instruction; otherwise the base is dropped and a centred read replaces it.
                    if (sticky.any { it.isCurrent }) sticky
                    else {
                        stickyDisasmBaseAddr = null
                        centered()
                    }
                } else {
                    centered()
                }
            } catch (e: Exception) {
                LOG.warn("Disassembly refresh failed", e)
                emptyList()
            }
            ApplicationManager.getApplication().invokeLater {
                // Rechecked because the session may have ended or the project closed while the
                // worker ran.
                if (process.isEngineStopped || process.debugSession.project.isDisposed) return@invokeLater
                applyRows(refreshedRows, selectedAddressBefore)
                updateStatus("Updated ($trigger)")
            }
        }
    }

    private fun updateStatus(text: String) {
        statusLabel.text = text
    }

    /**
     * Runs the request off the UI thread and reports on the UI thread; a thrown exception is
     * treated the same as a false result.
     */
    private fun runToSelectedLine() {
        if (process.isEngineStopped || process.debugSession.project.isDisposed) return
        val targetAddress = getSelectedInstruction()?.address
        if (targetAddress == null) {
            updateStatus("No address selected.")
            return
        }
        updateStatus("Running to 0x${targetAddress.toString(16)}...")
        ApplicationManager.getApplication().executeOnPooledThread {
            val ok = try {
                process.serviceWrapper.runToAddress(targetAddress)
            } catch (e: Exception) {
                LOG.warn("Run to address failed", e)
                false
            }
            ApplicationManager.getApplication().invokeLater {
                if (process.isEngineStopped || process.debugSession.project.isDisposed) return@invokeLater
                if (ok) {
                    updateStatus("Run requested to 0x${targetAddress.toString(16)}")
                } else {
                    updateStatus("Run to selected line failed.")
                }
            }
        }
    }

    /**
     * Converts the view index to a model index so sorting or filtering cannot map the selection to
     * the wrong instruction; the bounds check returns null if rows and the model are out of step.
     */
    private fun getSelectedInstruction(): DisassemblyInstruction? {
        val viewRow = table.selectedRow
        if (viewRow < 0) return null
        val modelRow = table.convertRowIndexToModel(viewRow)
        return if (modelRow in rows.indices) rows[modelRow] else null
    }

    /**
     * Assigns rows before rebuilding the model so that the renderer, called during the rebuild,
     * already sees the new list.
     */
    private fun applyRows(refreshedRows: List<DisassemblyInstruction>, selectedAddressBefore: Long?) {
        val firstAddress = refreshedRows.firstOrNull()?.address
        val lastAddress = refreshedRows.lastOrNull()?.address
        rows = refreshedRows
        tableModel.rowCount = 0
        rows.forEach { row ->
            tableModel.addRow(
                arrayOf("", "0x${row.address.toString(16)}", row.machineCode, row.mnemonic, row.operands, row.comment)
            )
        }

        if (rows.isEmpty()) {
            updateStatus("No disassembly rows.")
            return
        }

        val currentIdx = rows.indexOfFirst { it.isCurrent }
        val selectedIdx = selectedAddressBefore?.let { addr -> rows.indexOfFirst { it.address == addr } } ?: -1
        // Priority: with the lock on and the current row at index 40, select 40; with the lock off
        // and the earlier address found at index 12, select 12; otherwise the current row, else
        // the first row.
        val idxToSelect = when {
            lockCurrentLineCheck.isSelected && currentIdx >= 0 -> currentIdx
            selectedIdx >= 0 -> selectedIdx
            currentIdx >= 0 -> currentIdx
            else -> 0
        }
        LOG.info(
            "[disassembly.applyRows] rows=${rows.size} currentIdx=$currentIdx selectedIdx=$selectedIdx " +
                "idxToSelect=$idxToSelect lockCurrent=${lockCurrentLineCheck.isSelected} " +
                "first=${firstAddress?.let { "0x${it.toString(16)}" } ?: "null"} last=${lastAddress?.let { "0x${it.toString(16)}" } ?: "null"}"
        )

        if (idxToSelect in rows.indices) {
            val view = table.convertRowIndexToView(idxToSelect)
            if (view >= 0) {
                table.selectionModel.setSelectionInterval(view, view)
                scrollViewportOnlyIfNeeded(idxToSelect)
            }
        }
        table.repaint()
    }

    /**
     * 仅当目标行不完全在视口可见区域内时才调整 viewPosition。
     */
    private fun scrollViewportOnlyIfNeeded(modelRow: Int) {
        // Deferred to a later UI event so the table's new row count is laid out before cell
        // rectangles and viewport extent are measured.
        SwingUtilities.invokeLater {
            if (process.debugSession.project.isDisposed || !table.isShowing) return@invokeLater
            table.revalidate()
            scrollPane.viewport?.revalidate()
            val viewRow = table.convertRowIndexToView(modelRow)
            if (viewRow < 0) return@invokeLater
            val port = scrollPane.viewport ?: return@invokeLater
            val extH = port.extentSize.height
            if (extH <= 0) return@invokeLater
            val rect: Rectangle = table.getCellRect(viewRow, 0, true)
            val vpY = port.viewPosition.y
            val visibleTop = vpY
            val visibleBottom = vpY + extH
            // 目标行完全可见时不移动 viewPosition
            val pad = table.rowHeight.coerceAtLeast(8)
            if (rect.y >= visibleTop && (rect.y + rect.height) <= visibleBottom) return@invokeLater

            var newY = vpY
            // Example: row height 24, extent 480, viewport at 0, target row at y 600; the bottom
            // 624 exceeds 456, so newY becomes 624 - 480 + 24 = 168.
            if (rect.y + rect.height > visibleBottom - pad) {
                newY = rect.y + rect.height - extH + pad
            } else if (rect.y < visibleTop + pad) {
                newY = rect.y - pad
            }
            // The clamp keeps the view from scrolling past the last row; a table shorter than the
            // viewport gives maxY 0.
            val tableH = maxOf(table.preferredSize.height, table.rowCount * table.rowHeight)
            val maxY = (tableH - extH).coerceAtLeast(0)
            port.viewPosition = Point(0, newY.coerceIn(0, maxY))
        }
    }

    private fun copySelectedAddress() {
        val row = getSelectedInstruction() ?: return
        val text = "0x${row.address.toString(16)}"
        CopyPasteManager.getInstance().setContents(StringSelection(text))
        updateStatus("Address copied.")
    }

    private fun copySelectedLine() {
        val row = getSelectedInstruction() ?: return
        // Builds text like "0x1000: <bytes>  <mnemonic> <operands>", adding " ; <comment>" only
        // when the comment is not blank.
        val line = "0x${row.address.toString(16)}: ${row.machineCode}  ${row.mnemonic} ${row.operands}" +
            if (row.comment.isNotBlank()) " ; ${row.comment}" else ""
        CopyPasteManager.getInstance().setContents(StringSelection(line))
        updateStatus("Disassembly line copied.")
    }

    /**
     * Menu items reuse the toolbar actions, so they act on whatever row is selected when chosen.
     */
    private fun installContextMenu() {
        val popup = JPopupMenu()
        val runItem = JMenuItem("Run To This Instruction")
        val copyAddrItem = JMenuItem("Copy Address")
        val copyLineItem = JMenuItem("Copy Line")
        runItem.addActionListener { runToSelectedLine() }
        copyAddrItem.addActionListener { copySelectedAddress() }
        copyLineItem.addActionListener { copySelectedLine() }
        popup.add(runItem)
        popup.add(copyAddrItem)
        popup.add(copyLineItem)

        table.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                maybeShowPopup(e)
            }

            override fun mouseReleased(e: MouseEvent) {
                maybeShowPopup(e)
            }

            // Both press and release are checked because Swing reports the popup trigger on
            // different events per platform; the row under the pointer is selected first so the
            // actions target it, and a click below the last row keeps the previous selection.
            private fun maybeShowPopup(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val row = table.rowAtPoint(e.point)
                if (row >= 0) {
                    table.selectionModel.setSelectionInterval(row, row)
                }
                popup.show(e.component, e.x, e.y)
            }
        })
    }

    /**
     * One renderer instance is shared by every column; each JBColor pairs a light-theme and a
     * dark-theme value.
     */
    private fun installCurrentRowHighlighter() {
        val currentRowBg = JBColor(Color(200, 220, 255), Color(45, 58, 78))
        val currentRowBgSelected = JBColor(Color(170, 200, 245), Color(58, 72, 95))
        val onExecutionLineFg = JBColor(Color(20, 25, 35), Color(230, 235, 245))
        /** 执行行「当前行」标记：蓝色三角，与正文分色 */
        val arrowFg = JBColor(Color(0, 122, 204), Color(106, 227, 255))

        val renderer = object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: javax.swing.JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
            ): Component {
                // Alignment is reset on every call because the shared renderer carries state from
                // the previous cell.
                horizontalAlignment = if (column == 0) SwingConstants.CENTER else SwingConstants.LEADING
                val c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
                val jbTable = this@LLDBDisassemblyView.table
                val modelRow = jbTable.convertRowIndexToModel(row)
                // The current-instruction flag comes from rows through the model index, so
                // highlighting stays correct under sorting.
                val isCurrent = modelRow in rows.indices && rows[modelRow].isCurrent
                val host = table ?: jbTable
                // Background is always assigned, including the plain table colour, so a highlight
                // from an earlier cell does not leak into the next one.
                val bg = when {
                    isCurrent && isSelected -> currentRowBgSelected
                    isCurrent -> currentRowBg
                    isSelected -> host.selectionBackground
                    else -> jbTable.background
                }
                c.background = bg
                if (column == 0) {
                    (c as JLabel).apply {
                        // Column 0 shows the arrow only on the current instruction and is blank
                        // elsewhere.
                        icon = null
                        text = if (isCurrent) "▶" else ""
                        foreground = when {
                            isCurrent -> arrowFg
                            else -> jbTable.foreground
                        }
                    }
                } else {
                    c.foreground = when {
                        isCurrent -> onExecutionLineFg
                        isSelected -> host.selectionForeground
                        else -> jbTable.foreground
                    }
                }
                return c
            }
        }
        for (i in 0 until table.columnModel.columnCount) {
            table.columnModel.getColumn(i).cellRenderer = renderer
        }
    }
}
