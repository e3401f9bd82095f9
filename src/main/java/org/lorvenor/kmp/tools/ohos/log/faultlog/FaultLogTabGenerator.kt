/*
 * Builds a fault-log tab: a device combo box above a tree of process, reason and record on the
 * left, and a read-only text pane on the right that shows the selected record's detail. generate
 * builds the components, stores them in the per-project FaultLogData, wires the listeners, then
 * runs checkOptions. All later calls read the components back from FaultLogData. A device change
 * calls reloadTree, which clears the view, rebuilds the tree from FaultLogService data on the EDT
 * and selects the first record. That selection calls reloadHiDumperDetail, which fetches the
 * record text on a background thread. The combo listener takes FaultLogSelectionLock.select() and
 * checkOptions takes check() before reloading, and each releases its own side afterwards.
 */
package org.lorvenor.kmp.tools.ohos.log.faultlog

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextPane
import javax.swing.JTree
import javax.swing.plaf.basic.BasicSplitPaneUI
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import org.lorvenor.kmp.tools.ohos.MyBundle
import org.lorvenor.kmp.tools.ohos.log.base.checker.OptionChecker
import org.lorvenor.kmp.tools.ohos.log.base.dto.DeviceEntry
import org.lorvenor.kmp.tools.ohos.log.base.service.CmdQueryService
import org.lorvenor.kmp.tools.ohos.log.faultlog.checker.FaultLogOptionChecker
import org.lorvenor.kmp.tools.ohos.log.faultlog.dto.FaultLogData
import org.lorvenor.kmp.tools.ohos.log.faultlog.dto.TreeNode
import org.lorvenor.kmp.tools.ohos.log.faultlog.lock.FaultLogSelectionLock
import org.lorvenor.kmp.tools.ohos.log.faultlog.service.FaultLogService
import org.lorvenor.kmp.tools.ohos.log.util.ComboBoxUtil
import org.lorvenor.kmp.tools.ohos.log.util.LogStyleUtil

/**
 * 错误日志页签生成器
 *
 * <TreeNode>结构
 * fault log->ProcessName->Reason->Record
 */
object FaultLogTabGenerator {

    /**
     * 生成错误日志页签面板
     */
    fun generate(project: Project): JBPanel<JBPanel<*>> {

        // 初始化数据
        val faultLogData = FaultLogData.getInstance(project)

        // 主面板
        val panel = generatePanel(faultLogData)

        // 监听器
        addListener(project, faultLogData)

        // 下拉列表参数获取
        checkOptions(project)

        // The panel is returned only after addListener and checkOptions, because both read the
        // components that generatePanel stored in faultLogData.
        return panel
    }

    /**
     * 生成panel(参数和结果显示)
     */
    fun generatePanel(faultLogData: FaultLogData) = JBPanel<JBPanel<*>>().apply {
        // The split pane is the only child and goes in CENTER, so it fills the panel.
        this.layout = BorderLayout(5, 5)

        // 设备列表
        val deviceComboBox = ComboBoxUtil.generate(emptyList())

        // 顶部面板
        val topPanel = JBPanel<JBPanel<*>>().apply {
            this.layout = FlowLayout(FlowLayout.LEFT)
            val label = JLabel(MyBundle.message("faultlogDevice")).apply {
                this.foreground = LogStyleUtil.grayColor
            }
            add(label)
            add(deviceComboBox)
        }

        // 树结构面板
        val root = DefaultMutableTreeNode(TreeNode("", "fault log"))
        // The root's TreeNode has an empty id. reloadHiDumperDetail ignores empty ids, so only
        // record leaves load detail. The root is hidden, so process nodes show as the top level.
        val tree = JTree(root).apply {
            this.border = BorderFactory.createEmptyBorder(0, 3, 0, 0)
            this.isRootVisible = false
            (this.cellRenderer as? DefaultTreeCellRenderer)?.apply {
                // The non-opaque renderer has a transparent background and the same gray text
                // whether selected or not, and a null border selection colour, so the tree blends
                // into the panel.
                this.isOpaque = false
                this.backgroundNonSelectionColor = LogStyleUtil.transparentColor
                this.textNonSelectionColor = LogStyleUtil.grayColor
                this.textSelectionColor = LogStyleUtil.grayColor
                this.borderSelectionColor = null
            }
        }

        // 显示结果
        val textArea = JTextPane().apply {
            // The pane is read-only. Its text is cleared by reloadTree and filled only by
            // reloadHiDumperDetail.
            this.isEditable = false
            this.background = LogStyleUtil.backgroundColor
            this.font = Font("Consolas", Font.PLAIN, 20)
            this.margin = JBUI.insets(5, 8)
            // 设置整体行间距
            val attr = SimpleAttributeSet()
            // Applies 0.2 line spacing to paragraphs from 0 to document.length. The document is
            // empty here, and replace=false merges with existing attributes.
            StyleConstants.setLineSpacing(attr, 0.2f)
            styledDocument.setParagraphAttributes(0, document.length, attr, false)
        }

        // 左边菜单面板
        val leftPane = JBPanel<JBPanel<*>>().apply {
            this.layout = BorderLayout().apply {
            }
            this.add(topPanel, BorderLayout.NORTH)
            this.add(JScrollPane(tree).apply { this.border = null }, BorderLayout.CENTER)
        }

        // 分割面板
        val splitPane = JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT,
            leftPane,
            JScrollPane(textArea).apply { this.preferredSize = Dimension(2000, 600) },
        ).apply {
            // The left pane starts 300 pixels wide. The thin divider and the basic UI replace the
            // look-and-feel divider.
            this.dividerLocation = 300
            this.dividerSize = 3
            this.isOpaque = false
            this.setUI(BasicSplitPaneUI())
            this.border = null
        }

        this.add(splitPane, BorderLayout.CENTER)

        // 保存
        faultLogData.apply {
            // These fields are the shared state that every other method gets through
            // FaultLogData.getInstance(project), so generatePanel must run before any of them.
            this.deviceComboBox = deviceComboBox
            this.tree = tree
            this.root = root
            this.textArea = textArea
        }
    }

    /**
     * 监听器
     */
    fun addListener(project: Project, faultLogData: FaultLogData) {

        // checkOptions updates the combo box while existOptionChanged() is still true, and the
        // flags are reset only afterwards. The action events from that update therefore return
        // early here.
        faultLogData.deviceComboBox.addActionListener {
            // 有option参数查询时，不触发
            if (faultLogData.existOptionChanged()) {
                return@addActionListener
            }
            // The tree reloads only if the selection lock is taken. The lock is released after
            // reloadTree returns.
            if (FaultLogSelectionLock.select()) {
                reloadTree(project)
                FaultLogSelectionLock.selectFree()
            }
        }

        // This also fires for the selection that reloadTree makes itself, so the first record's
        // detail loads without a click. Clearing the tree gives a null selection, which
        // reloadHiDumperDetail ignores.
        faultLogData.tree.addTreeSelectionListener {
            // 有option参数查询时，不触发
            if (faultLogData.existOptionChanged()) {
                return@addTreeSelectionListener
            }
            reloadHiDumperDetail(project)
        }

        faultLogData.textArea.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Mouse clicks and moves pass the point, in text pane coordinates, to
                // FaultLogService's link handling.
                FaultLogService.clickLink(faultLogData, faultLogData.textArea, e.point)
            }
        })

        faultLogData.textArea.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                FaultLogService.hoverLink(faultLogData.textArea, e.point)
            }
        })

    }

    /**
     * 检查下拉框
     */
    fun checkOptions(project: Project, targets: List<DeviceEntry> = emptyList()) {

        // 初始化数据
        val faultLogData = FaultLogData.getInstance(project)

        // 空白项目或选中中，则不执行
        if (!OptionChecker.isAllowedProject(project) ||
            !FaultLogSelectionLock.check()) {
            // Returns before the block, so checkFree is reached only when check() succeeded.
            return
        }

        // checkFree at the end of this block releases the lock taken by check() above.
        OptionChecker.runWithHdcProject(project) {
            // option参数获取，设备检测
            FaultLogOptionChecker.check(project, targets)

            // item是否变化
            if (faultLogData.existOptionChanged()) {
                // invokeAndWait runs the combo changes on the EDT and blocks until they finish, so
                // the selection is restored before the change flags are reset.
                ApplicationManager.getApplication().invokeAndWait {
                    // option参数变化，下拉框更新，同时选择选中项
                    ComboBoxUtil.update(faultLogData.deviceComboBox, faultLogData.deviceTexts)
                    // An empty deviceSelectItem leaves whatever selection ComboBoxUtil.update
                    // produced.
                    if (faultLogData.deviceSelectItem.isNotEmpty()) {
                        faultLogData.deviceComboBox.selectedItem = faultLogData.deviceSelectItem
                    }
                }
            }

            // 是否执行选项查询
            var doInvokeExec = false

            // 有过滤参数变化，则要执行重新获取列表
            if (faultLogData.filterChanged) {
                // Only a filter change forces a reload. filterChanged is read into doInvokeExec
                // before resetItemChanged is called.
                doInvokeExec = true
            }

            // 重置已改变option参数状态
            faultLogData.resetItemChanged()

            // 有变化时，重新加载tree
            if (doInvokeExec) {
                // 多次点击切换时，等待防抖处理
                Thread.sleep(500)

                // 重新加载树结构
                reloadTree(project)
            }

            // 解锁检查状态
            FaultLogSelectionLock.checkFree()
        }
    }

    /**
     * 重新加载树结构
     */
    fun reloadTree(project: Project) {
        val faultLogData = FaultLogData.getInstance(project)

        // 查询参数未变化，则不处理
        val checkParam = FaultLogService.checkQueryParamChanged(faultLogData)
        // Only the first element of the pair is used. If it is false, the current tree and text
        // are kept as they are.
        if (!checkParam.first) {
            return
        }

        // 清空显示内容
        ApplicationManager.getApplication().invokeAndWait {

            // 更新deviceSelectItem
            faultLogData.deviceSelectItem = faultLogData.deviceComboBox.selectedItem as? String ?: ""

            // The current combo selection is saved first, and a null or non-String selection
            // becomes "". The tree model must be reloaded after removeAllChildren or the JTree
            // keeps showing the old nodes.
            faultLogData.root.apply {
                this.removeAllChildren()
                (faultLogData.tree.model as DefaultTreeModel).reload(this)
            }
            faultLogData.textArea.apply {
                this.text = ""
                this.caretPosition = 0;
            }
        }

        // hiDump列表数据大小
        faultLogData.hiDumperListSize = -1

        // A blank device leaves the tree and the text pane empty.
        if (faultLogData.deviceSelectItem.isBlank()) {
            return
        }

        // These hold the first reason node overall and the first record node overall. They are
        // vars of type Any? because lambdas assign them.
        var expandNode: Any? = null
        var clickNode: Any? = null

        // 进程->原因->记录数据
        val hiDumperData = FaultLogService.getProcessReasonMap(faultLogData.deviceSelectItem)

        // 树结构生成
        ApplicationManager.getApplication().invokeAndWait {
        // Nodes are added in the map's iteration order. If process A's reason R1 has no records
        // and R2 has record X, R1 is expanded and X is selected.
        hiDumperData.forEach { (processName, reasonList) ->
            val nodeProcess = DefaultMutableTreeNode(TreeNode("", processName))
            faultLogData.root.add(nodeProcess)

            reasonList.forEach { (reason, recordList) ->
                val nodeReason = DefaultMutableTreeNode(TreeNode("", reason))
                nodeProcess.add(nodeReason)
                if (expandNode == null) {
                    expandNode = nodeReason
                }
                // 节点生成
                recordList.forEach { recordData ->
                    val nodeRecord = DefaultMutableTreeNode(TreeNode(recordData.recordId, recordData.time))
                    nodeReason.add(nodeRecord)

                    if (clickNode == null) {
                        clickNode = nodeRecord
                    }
                }
            }
        }
            (faultLogData.tree.model as DefaultTreeModel).reload(faultLogData.root)
        }

        // 默认选择数
        if (expandNode != null) {
            // The first reason's path is expanded so its records are visible.
            var path = TreePath((expandNode as DefaultMutableTreeNode).path)
            faultLogData.tree.expandPath(path)

            if (clickNode != null) {
                path = TreePath((clickNode as DefaultMutableTreeNode).path)
                ApplicationManager.getApplication().invokeAndWait {
                    // Setting the selection fires the tree selection listener, which loads this
                    // record's detail.
                    faultLogData.tree.selectionModel.selectionPath = path
                }
            }
        }
    }

    /**
     * 重新加载详细信息
     */
    fun reloadHiDumperDetail(project: Project) {
        val faultLogData = FaultLogData.getInstance(project)

        var recordId = ""
        // A null selection, or a root, process or reason node, leaves recordId empty, and the
        // method returns.
        val node = faultLogData.tree.lastSelectedPathComponent as? DefaultMutableTreeNode
        val nodeData = node?.userObject as? TreeNode
        if (nodeData != null) {
            if (nodeData.id != "") {
                recordId = nodeData.id
            }
        }
        if (recordId == "") {
            return
        }
        try {

            // The device query runs on a new thread, one per selection. Its result is written to
            // the pane later through runInEdt.
            Thread {
                val lines = CmdQueryService.getServiceHiDumperDetail(faultLogData.deviceSelectItem, recordId)
                runInEdt {
                    faultLogData.textArea.text = ""
                    var displayLine = false
                    lines.forEach { line ->
                        // 从"Device info"开始读取内容，之前内容丢弃
                        if (!displayLine && line.startsWith("Device info")) {
                            displayLine = true
                        }
                        if (displayLine) {
                            FaultLogService.appendLine(faultLogData.textArea, line)
                        }
                    }

                    // Moving the caret to 0 scrolls the pane back to the top.
                    faultLogData.textArea.caretPosition = 0
                }
            }.start()
        } catch (e: Exception) {
            // This catch covers only creating and starting the thread. The query and the UI update
            // run later on other threads.
            e.printStackTrace()
        }
    }
}
