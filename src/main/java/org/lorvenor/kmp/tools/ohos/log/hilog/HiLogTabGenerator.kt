/*
 * Builds the hilog panel, wires its filter controls and streams device log lines into a styled
 * text pane. generate builds the widgets and stores them in HiLogData, then attaches listeners and
 * runs a first check. checkOptions refreshes the combo contents and selections on the EDT through
 * invokeAndWait, then calls printHiLog. printHiLog restarts the stream only when HiLogData reports
 * a filter change: it closes the old query, clears the pane and registers the new stream.
 */
package org.lorvenor.kmp.tools.ohos.log.hilog

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JTextPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import org.lorvenor.kmp.tools.ohos.MyBundle
import org.lorvenor.kmp.tools.ohos.log.base.checker.OptionChecker
import org.lorvenor.kmp.tools.ohos.log.base.dto.DeviceEntry
import org.lorvenor.kmp.tools.ohos.log.base.hdc.CmdExecutor
import org.lorvenor.kmp.tools.ohos.log.base.hdc.CmdGenerator
import org.lorvenor.kmp.tools.ohos.log.global.Constant
import org.lorvenor.kmp.tools.ohos.log.hilog.checker.HiLogOptionChecker
import org.lorvenor.kmp.tools.ohos.log.hilog.dto.HiLogData
import org.lorvenor.kmp.tools.ohos.log.hilog.lock.HiLogSelectionLock
import org.lorvenor.kmp.tools.ohos.log.hilog.parser.HiLogParser
import org.lorvenor.kmp.tools.ohos.log.hilog.service.HiLogService
import org.lorvenor.kmp.tools.ohos.log.util.ComboBoxUtil
import org.lorvenor.kmp.tools.ohos.log.util.LogStyleUtil
import org.lorvenor.kmp.tools.ohos.log.util.TextWriterUtil

/**
 * hilog
 */
object HiLogTabGenerator {

    fun generate(project: Project): JBPanel<JBPanel<*>> {
        val data = HiLogData.getInstance(project)

        // generateTab must run first, because addListener and checkOptions reach the widgets only
        // through the fields it fills in data.
        val content = generateTab(data)
        addListener(project, data)
        checkOptions(project)

        return content
    }

    fun generateTab(data: HiLogData): JBPanel<JBPanel<*>> {
        val content = JBPanel<JBPanel<*>>()
        content.layout = BorderLayout(5, 5)

        // Device and package combos start empty; checkOptions fills them from data.deviceTexts and
        // data.packageTexts.
        val deviceComboBox = ComboBoxUtil.generate(listOf())
        val packageComboBox = ComboBoxUtil.generate(listOf())
        // printHiLog resolves this combo's selection against HiLogData.getLogLevelOptions rather
        // than these display texts.
        val logLevelComboBox = ComboBoxUtil.generate(HiLogData.getLogLevelTexts())
        val searchField = JTextField(30).apply {
            foreground = LogStyleUtil.grayColor
        }


        val topPanel = JBPanel<JBPanel<*>>().apply {
            layout = FlowLayout(FlowLayout.LEFT, 5, 5)

            add(JLabel(MyBundle.message("hilogDevice")).apply { foreground = LogStyleUtil.grayColor })
            add(deviceComboBox)

            add(JLabel(MyBundle.message("hilogPackage")).apply { foreground = LogStyleUtil.grayColor })
            add(packageComboBox)

            add(JLabel(MyBundle.message("hilogLogLevel")).apply { foreground = LogStyleUtil.grayColor })
            add(logLevelComboBox)

            add(JLabel(MyBundle.message("searchText")).apply { foreground = LogStyleUtil.grayColor })
            add(searchField)
        }
        val textArea = JTextPane().apply {
            isEditable = false
            background = LogStyleUtil.backgroundColor
            margin = JBUI.insets(5, 8)

            // 行间距
            val style = SimpleAttributeSet()
            // The document is still empty here, so the 0.2 spacing is set over the range 0..0;
            // false merges it with the existing attributes instead of replacing them.
            StyleConstants.setLineSpacing(style, 0.2f)
            styledDocument.setParagraphAttributes(0, document.length, style, false)
        }

        // 布局组合
        content.add(topPanel, BorderLayout.NORTH)
        content.add(JScrollPane(textArea).apply { preferredSize = Dimension(2000, 600) }, BorderLayout.CENTER)

        // Later calls reach the widgets only through these fields on data.
        data.panel = content
        data.deviceComboBox = deviceComboBox
        data.packageComboBox = packageComboBox
        data.logLevelComboBox = logLevelComboBox
        data.searchField = searchField
        data.textArea = textArea

        return content
    }

    fun addListener(project: Project, data: HiLogData) {
        // Listeners also fire on programmatic changes such as selectedItem assignment and
        // ComboBoxUtil.update. While data still reports pending item or filter changes, the action
        // returns, so checkOptions does not call itself again mid-update.
        val invokeListenerAction: () -> Unit = {
            // 选项由程序更新期间不触发检查
            if (!data.existItemChanged() && !data.existFilterChanged()) {
                checkOptions(project, realTimeQuery = false)
            }
        }

        val deviceComboBox = data.deviceComboBox
        deviceComboBox.addActionListener {
            invokeListenerAction()
        }


        val packageComboBox = data.packageComboBox
        packageComboBox.addActionListener {
            invokeListenerAction()
        }

        val logLevelComboBox = data.logLevelComboBox
        logLevelComboBox.addActionListener {
            invokeListenerAction()
        }

        val searchField = data.searchField
        // Each insert or remove fires this listener, so every keystroke in the search field runs a
        // check.
        searchField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent?) {
                invokeListenerAction()
            }

            override fun removeUpdate(e: DocumentEvent?) {
                invokeListenerAction()
            }

            override fun changedUpdate(e: DocumentEvent?) {
                invokeListenerAction()
            }

        })

    }

    fun checkOptions(
        project: Project,
        targets: List<DeviceEntry> = listOf(),
        realTimeQuery: Boolean = true,
    ) {
        val data = HiLogData.getInstance(project)

        // The check returns without work when the project is not allowed or the selection lock
        // check fails; the block below ends with HiLogSelectionLock.checkFree().
        if (!OptionChecker.isAllowedProject(project) || !HiLogSelectionLock.check()) return

        OptionChecker.runWithHdcProject(project) {
            // 基础检查
            HiLogOptionChecker.check(project, targets, realTimeQuery)

            // The combo lists are rebuilt only when the item lists changed; invokeAndWait makes
            // this block wait until Swing has applied them.
            if (data.existItemChanged()) {
                ApplicationManager.getApplication().invokeAndWait {
                    // 数据变更
                    ComboBoxUtil.update(data.deviceComboBox, data.deviceTexts)
                    ComboBoxUtil.update(data.packageComboBox, data.packageTexts)
                }
            }

            if (data.existItemChanged() || data.existFilterChanged()) {
                ApplicationManager.getApplication().invokeAndWait {

                    // A blank stored item leaves the combo's current selection as it is.
                    if (data.deviceItem.isNotBlank()) {
                        data.deviceComboBox.selectedItem = data.deviceItem
                    }

                    if (data.packageItem.isNotBlank()) {
                        data.packageComboBox.selectedItem = data.packageItem
                    }

                }
            }
            // The list flag is cleared only after both UI passes, so listeners fired by the
            // programmatic updates above see it set and skip.
            data.resetListChanged()


            Thread.sleep(100)
            // 检查完毕打印日志
            printHiLog(project)

            HiLogSelectionLock.checkFree()
        }

    }

    fun printHiLog(project: Project) {
        val data = HiLogData.getInstance(project)

        // The flag is read and reset before the early return. After one change, the first call
        // restarts the stream and a second call returns at once.
        val isChanged = data.existFilterChanged()
        data.resetFilterChanged()
        if (!isChanged) {
            return
        }

        // 结束旧的线程
        data.closeHiLogQuery()

        // 清空先前的文本
        data.textArea.text = ""
        data.textArea.caretPosition = 0

        // 执行命令
        val device = HiLogService.getComboBoxVal(data.deviceComboBox, data.deviceOptions)
        val pid = HiLogService.getComboBoxVal(data.packageComboBox, data.packageOptions)
        val logLevel = HiLogService.getComboBoxVal(data.logLevelComboBox, HiLogData.getLogLevelOptions())

        val cmd = CmdGenerator.hiLog(device, pid, logLevel)
        // An empty command leaves the old query closed and the pane cleared, so nothing streams.
        if (cmd.isEmpty()) return

        // 执行日志输出
        val ret = CmdExecutor.stream({
            // This runs once per output line: it parses the line using pid2PackageOptions and
            // appends it on the EDT. A line that throws is dropped and never reaches the pane.
            try {
                val line = HiLogParser.parse(it, data.pid2PackageOptions)

                runInEdt {

                    // 文本高亮
                    if (
                        data.searchText.isEmpty()
                        || HiLogService.filterSearch(line, data.searchText)
                    ) {
                        // The prefix always uses originStyle, while the rest of the line takes the
                        // style getLineStyle picks for that line.
                        TextWriterUtil.append(data.textArea, LogStyleUtil.originStyle, HiLogService.genPrefix(line))
                        TextWriterUtil.append(
                            data.textArea,
                            HiLogService.getLineStyle(line),
                            HiLogService.genSuffix(line)
                        )

                        // 去除过长的内容
                        val styledDocument = data.textArea.getStyledDocument()
                        if (styledDocument.length > Constant.maxHiLogSize) {
                            // The oldest characters are trimmed to keep the cap. For example, a
                            // length of 1,000,250 removes 250 characters from offset 0 and leaves
                            // exactly 1,000,000.
                            styledDocument.remove(0, styledDocument.length - Constant.maxHiLogSize)
                        }

                        // Moving the caret to the end keeps the newest line in view.
                        data.textArea.caretPosition = styledDocument.length
                    }
                }

            } catch (_: Exception) {
            }

        }, cmd.asList())

        // Both parts of the stream result are kept in data so closeHiLogQuery can stop this stream
        // on the next restart.
        data.startHiLogQuery(ret.first, ret.second)
    }

}
