/*
 * Renders fault-log lines into a JTextPane, turning a "(path:row:col)" location into a styled link
 * run whose attributes carry that location. The click and hover handlers read those attributes
 * back from the character under the pointer, either to open the file in the IDE editor or to
 * switch the cursor. The service also groups a device's HiDumper records by process and reason,
 * and it reports whether the device options or selection changed since the last query.
 */
package org.lorvenor.kmp.tools.ohos.log.faultlog.service

import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Cursor
import java.awt.geom.Point2D
import java.nio.file.Paths
import javax.swing.JTextPane
import javax.swing.text.Style
import org.lorvenor.kmp.tools.ohos.log.base.dto.HiDumperList
import org.lorvenor.kmp.tools.ohos.log.base.service.BaseService
import org.lorvenor.kmp.tools.ohos.log.base.service.CmdQueryService
import org.lorvenor.kmp.tools.ohos.log.faultlog.dto.FaultLogData
import org.lorvenor.kmp.tools.ohos.log.global.Constant
import org.lorvenor.kmp.tools.ohos.log.util.LogStyleUtil
import org.lorvenor.kmp.tools.ohos.log.util.TextWriterUtil

object FaultLogService : BaseService<Any>() {

    /**
     * Lines starting with the module name, pid or error message headers get the error style, and
     * all other lines get the origin style; the link style comes from LogStyleUtil.
     */
    fun appendLine(
        textArea: JTextPane,
        line: String
    ) {
        var currentStyle = LogStyleUtil.originStyle
        if (line.startsWith("Module name:") || line.startsWith("Pid:") || line.startsWith("Error message:")) {
            currentStyle = LogStyleUtil.errorStyle
        }
        appendLine(textArea, currentStyle, LogStyleUtil.addLogStyle { style -> LogStyleUtil.setLogLinkStyle(style) }, line)
    }

    fun appendLine(
        textArea: JTextPane,
        textStyle: Style?,
        linkStyle: Style,
        line: String
    ) {
        // 检测是否包含 (文件路径:行号:列号) 形式的位置信息
        val regex = Regex("""\(([^:]+):(\d+):(\d+)\)""")
        // find returns the first location in the line; "at f (src/a.ets:12:5)" gives path
        // src/a.ets, row 12 and column 5.
        val match = regex.find(line)
        if (match != null) {
            val filePath = match.groupValues[1]
            // Digit groups too large for Int fall back to 1.
            val rowNumber: Int = match.groupValues[2].toIntOrNull() ?: 1
            val colNumber: Int = match.groupValues[3].toIntOrNull() ?: 1
            // clickLink and hoverLink read these attributes back from the document, so these keys
            // must stay in step with the keys used there.
            linkStyle.addAttribute("filePath", filePath)
            linkStyle.addAttribute("rowNumber", rowNumber)
            linkStyle.addAttribute("colNumber", colNumber)

            // The text is cut at the last "(", so "at f (src/a.ets:12:5)" prints "at f " in plain
            // style, followed by the link "( src/a.ets:12:5 )".
            val originText = line.substringBeforeLast("(")
            val linkText = "( $filePath:$rowNumber:$colNumber )"

            TextWriterUtil.append(textArea, textStyle, originText)
            TextWriterUtil.append(textArea, linkStyle, "$linkText\n")
        } else {
            TextWriterUtil.append(textArea, textStyle, "$line\n")
        }
    }

    fun clickLink(
        faultLogData: FaultLogData,
        textArea: JTextPane,
        p: Point2D
    ) {
        // A negative position means the point maps to no place in the document, so nothing
        // happens.
        val pos = textArea.viewToModel2D(p)
        if (pos >= 0) {
            val doc = textArea.styledDocument
            val element = doc.getCharacterElement(pos)
            val attributes = element.attributes
            // Only runs carrying filePath are links. Missing row or column values become 0, and
            // with row 0 openFile opens the file without moving the caret.
            val filePath = attributes.getAttribute("filePath") as? String ?: ""
            if (filePath.isNotEmpty()) {
                val row = attributes.getAttribute("rowNumber") as? Int ?: 0
                val col = attributes.getAttribute("colNumber") as? Int ?: 0
                openFile(faultLogData.project, filePath, row, col)
                println(filePath + row + col)
            }
        }
    }

    fun openFile(
        project: Project,
        filePath: String,
        row: Int,
        col: Int
    ) {
        // The path is resolved against the project directory from Constant; if no local file
        // exists there, nothing is opened.
        val projectDir = Constant.getProjectDir()
        val filePathAbs = Paths.get(projectDir, filePath).toString()
        val file = LocalFileSystem.getInstance().findFileByPath(filePathAbs)
        if (file != null) {
            FileEditorManager.getInstance(project).openFile(file, true)
            val editor = FileEditorManager.getInstance(project).getSelectedTextEditor()
            if (editor != null && row > 0) {
                val document = editor.document
                // Row is clamped to the last line, so row 500 in a 120-line file goes to line
                // index 119; the caret offset is then capped at that line's end.
                val lineIndex = (row - 1).coerceAtMost(maxOf(document.lineCount - 1, 0))
                val lineStartOffset = document.getLineStartOffset(lineIndex)
                editor.caretModel.moveToOffset(minOf(lineStartOffset + col - 1, document.getLineEndOffset(lineIndex)))
                editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
            }
        }
    }

    /**
     * The cursor is only changed when the point maps to a document position.
     */
    fun hoverLink(textArea: JTextPane, p: Point2D) {
        val pos = textArea.viewToModel2D(p)
        if (pos >= 0) {
            val doc = textArea.styledDocument
            val element = doc.getCharacterElement(pos)
            val attributes = element.attributes
            if (attributes.getAttribute("filePath") != null) {
                textArea.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            } else {
                textArea.cursor = Cursor.getDefaultCursor()
            }
        }
    }

    /**
     * Builds a map from process name to reason to records, with each record list sorted newest
     * first by time.
     */
    fun getProcessReasonMap(device: String): Map<String, Map<String, List<HiDumperList>>> {
        val results = CmdQueryService.getServiceHiDumperList(device)
        return results.groupBy { it.processName }
            .mapValues { (_, list) ->
                list.groupBy { it.reason }
                    .mapValues { (_, reasonList) -> reasonList.sortedByDescending { it.time } }
            }
    }

    /**
     * Returns true and a one-element array holding the selected device's second value when options
     * or selection changed. Change flags are reset in both branches, so the next call compares
     * against this state.
     */
    fun checkQueryParamChanged(faultLogData: FaultLogData): Pair<Boolean, Array<String>> {
        val device = getComboBoxPair(faultLogData.deviceComboBox, faultLogData.deviceOptions)

        if (faultLogData.existOptionChanged() || faultLogData.existSelectionChanged(device.first)) {
            faultLogData.deviceSelectItem = device.first
            faultLogData.resetChanged()
            val list = ArrayList<String>()
            list.add(device.second)
            return Pair(true, list.toTypedArray())
        } else {
            faultLogData.resetChanged()
            return Pair(false, arrayOf<String>())
        }
    }
}
