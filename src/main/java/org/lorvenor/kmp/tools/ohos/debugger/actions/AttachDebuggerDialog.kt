/*
 * Lists connected HarmonyOS devices and their running processes in a tree, filtered by the bundle
 * name of the chosen run configuration, so the user can pick one process to attach a debugger to.
 * On open, a pooled thread resolves the hdc path, shows bare device nodes and starts one
 * TrackJpidAttachSession per device. Each session's process callback stores its list in
 * currentDeviceProcessMap on the EDT and triggers a tree rebuild. A 2-second Swing timer
 * reconciles sessions with the connected devices and keeps OK enabled only while a process is
 * selected and no LLDB session runs. Rebuilds are skipped when a fingerprint of the filtered
 * content is unchanged, and dispose sets a volatile flag that every queued callback checks before
 * touching Swing.
 */
package org.lorvenor.kmp.tools.ohos.debugger.actions

import com.intellij.execution.RunManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.xdebugger.XDebuggerManager
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.util.concurrent.ConcurrentHashMap
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel
import org.lorvenor.kmp.tools.ohos.debugger.LLDBDebugProcess
import org.lorvenor.kmp.tools.ohos.device.DeviceService
import org.lorvenor.kmp.tools.ohos.device.HarmonyDevice
import org.lorvenor.kmp.tools.ohos.runconfig.HarmonyRunConfiguration
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectDataService

/**
 * The dialog owns every track session it registers; each one is closed either when its device
 * disconnects or in dispose.
 */
class AttachDebuggerDialog(private val project: Project) : DialogWrapper(project) {
    private val tree: Tree
    private val configComboBox: ComboBox<String>
    private val deviceService: DeviceService
    /**
     * Null until startPolling and again after stopPolling; a javax.swing.Timer fires its action on
     * the EDT.
     */
    private var pollingTimer: Timer? = null

    // Track-jpid: one persistent process per device
    private val trackSessions = ConcurrentHashMap<String, TrackJpidAttachSession>() // deviceId -> session
    // Set when the dialog is disposed; background callbacks must stop touching Swing.
    @Volatile
    private var attachDialogDisposed: Boolean = false
    
    // List of all discovered processes per device
    private val currentDeviceProcessMap = mutableMapOf<String, List<ProcessInfo>>() // device display name -> processes

    // Fingerprint of the last applied tree content; unchanged content skips the rebuild.
    private var lastTreeFingerprint: String? = null

    init {
        // Assigned first because the combo listener, the session callbacks and polling all read
        // it.
        deviceService = DeviceService.getInstance(project)
        title = "Choose Process"
        
        // Create tree
        val root = DefaultMutableTreeNode("Devices")
        // The root is hidden, so devices show as top-level rows; selecting any node re-evaluates
        // the OK button.
        tree = Tree(DefaultTreeModel(root)).apply {
            selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
            isRootVisible = false
            showsRootHandles = true
            addTreeSelectionListener {
                updateOkButtonState()
            }
        }
        
        // Create configuration combo box
        val runManager = RunManager.getInstance(project)
        // Only run configurations of type HarmonyRunConfiguration are offered, by name.
        val harmonyConfigs = runManager.allSettings
            .filter { it.configuration is HarmonyRunConfiguration }
            .map { it.name }
            .toTypedArray()
        
        configComboBox = ComboBox<String>(harmonyConfigs)
        if (harmonyConfigs.isNotEmpty()) {
            // With no Harmony configs the combo stays empty, selectedItem is null and the bundle
            // filter falls back to other sources.
            configComboBox.selectedIndex = 0
        }

        // A new config can change the bundle filter key, which changes the fingerprint and forces
        // a rebuild from the cached process lists.
        configComboBox.addActionListener {
            SwingUtilities.invokeLater {
                if (attachDialogDisposed) return@invokeLater
                val devices = deviceService.getConnectedDevices()
                updateTreeWithChanges(devices, currentDeviceProcessMap.toMap())
            }
        }
        
        // Start track-jpid sessions (one per device) and render immediately.
        // This avoids blocking dialog init on initial jpid execution.
        scheduleTrackJpidSessions()
        // Both run before init(), because DialogWrapper.init() calls createCenterPanel, which
        // needs tree and configComboBox to exist.
        startPolling()
        init()
        // Nothing is selected yet, so this starts OK disabled.
        updateOkButtonState()
    }

    /**
     * Any LLDBDebugProcess session in the project blocks a new attach, so only one attach runs at
     * a time.
     */
    private fun hasActiveAttachSession(): Boolean {
        return XDebuggerManager.getInstance(project)
            .debugSessions
            .any { it.debugProcess is LLDBDebugProcess }
    }

    private fun scheduleTrackJpidSessions() {
        // Path resolution, device listing and session startup stay off the EDT so opening the
        // dialog does not wait on hdc.
        ApplicationManager.getApplication().executeOnPooledThread {
            val hdcPath = try {
                DevEcoPathService.getInstance(project).getHdcPath()
            } catch (e: Exception) {
                // On failure the tree shows one message node and no sessions start; later polling
                // ticks return early while the path still cannot be resolved.
                SwingUtilities.invokeLater {
                    if (attachDialogDisposed) return@invokeLater
                    val root = tree.model.root as DefaultMutableTreeNode
                    root.removeAllChildren()
                    root.add(DefaultMutableTreeNode("Cannot resolve HDC path: ${e.message}"))
                    (tree.model as DefaultTreeModel).reload()
                }
                return@executeOnPooledThread
            }

            val devices = deviceService.getConnectedDevices()

            // Device nodes appear before any process list arrives.
            SwingUtilities.invokeLater {
                if (attachDialogDisposed) return@invokeLater
                showInitialDeviceTree(devices)
            }

            // Sessions start one after another, and disposal is checked between devices so closing
            // the dialog stops further startups.
            for (device in devices) {
                if (attachDialogDisposed) break
                startTrackSession(hdcPath, device)
            }
        }
    }

    private fun showInitialDeviceTree(devices: List<HarmonyDevice>) {
        val root = tree.model.root as DefaultMutableTreeNode
        root.removeAllChildren()

        if (devices.isEmpty()) {
            root.add(DefaultMutableTreeNode("No devices connected"))
        } else {
            for (device in devices) {
                root.add(DefaultMutableTreeNode(device.displayName))
            }
        }
        (tree.model as DefaultTreeModel).reload()
        for (i in 0 until tree.rowCount) {
            tree.expandRow(i)
        }
    }

    /**
     * May run concurrently on several pooled threads, both from here and from
     * syncConnectedDevices.
     */
    private fun startTrackSession(hdcPath: String, device: HarmonyDevice) {
        if (attachDialogDisposed) return
        // Cheap early exit only; the putIfAbsent below decides which session wins a race.
        if (trackSessions.containsKey(device.deviceId)) return

        try {
            val session = TrackJpidAttachSession(
                hdcPath,
                device,
                { processes ->
                    SwingUtilities.invokeLater {
                        if (attachDialogDisposed) return@invokeLater
                        // Each callback replaces the device's whole list, keyed by display name
                        // rather than device id.
                        currentDeviceProcessMap[device.displayName] = processes
                        val devices = deviceService.getConnectedDevices()
                        updateTreeWithChanges(devices, currentDeviceProcessMap.toMap())
                    }
                }
            )
            // A session that lost the race is closed so one per device remains. If the dialog was
            // disposed meanwhile, remove(key, value) succeeds only while this exact session is
            // still mapped, so dispose and this branch do not both handle the same registration.
            if (trackSessions.putIfAbsent(device.deviceId, session) != null) {
                session.close()
            } else if (attachDialogDisposed && trackSessions.remove(device.deviceId, session)) {
                session.close()
            }
        } catch (e: Exception) {
            // Ignore individual session startup errors; polling will retry later
            e.printStackTrace()
        }
    }
    
    private fun startPolling() {
        // Poll every 2s to update OK button state and sync sessions with connected devices.
        pollingTimer = Timer(2000) {
            updateOkButtonState()
            syncConnectedDevices()
        }
        pollingTimer?.start()
    }

    private fun syncConnectedDevices() {
        if (attachDialogDisposed) return
        val hdcPath = try {
            DevEcoPathService.getInstance(project).getHdcPath()
        } catch (e: Exception) {
            return
        }

        val devices = deviceService.getConnectedDevices()
        val connectedIds = devices.map { it.deviceId }.toSet()

        // Removed devices: stop session + cached processes
        val toRemove = trackSessions.keys.toList()
        for (id in toRemove) {
            if (id !in connectedIds) {
                trackSessions.remove(id)?.close()
                // The cache is keyed by display name, so the name is rebuilt from the id; this
                // clears the right entry only if fromDeviceId yields the same displayName the
                // session callback used.
                val name = HarmonyDevice.fromDeviceId(id).displayName
                currentDeviceProcessMap.remove(name)
            }
        }

        // New devices: start session
        for (device in devices) {
            if (!trackSessions.containsKey(device.deviceId)) {
                // Repeated ticks may queue several starts for one device before it registers;
                // putIfAbsent keeps only one of them.
                ApplicationManager.getApplication().executeOnPooledThread {
                    startTrackSession(hdcPath, device)
                }
            }
        }

        SwingUtilities.invokeLater {
            if (attachDialogDisposed) return@invokeLater
            updateTreeWithChanges(devices, currentDeviceProcessMap.toMap())
        }
    }
    
    /**
     * Runs on the EDT. It rebuilds the tree from devices plus the filtered cache, with the
     * fingerprint guarding against needless reloads.
     */
    private fun updateTreeWithChanges(devices: List<HarmonyDevice>, deviceProcessMap: Map<String, List<ProcessInfo>>) {
        try {
            val bundleKey = getSelectedBundleName()
            // Filter by selected bundle (used for display and fingerprint).
            val filteredForDisplay = deviceProcessMap.mapValues { (_, list) ->
                filterProcessesBySelectedBundle(list, bundleKey)
            }

            // Example: bundle "com.a" and device id "X" with pids 12 and 7 give
            // "com.a!X#7:com.a;12:com.a;|", the same string whatever order the list arrived in.
            val fp = fingerprintTreeContent(devices, filteredForDisplay, bundleKey)
            if (fp == lastTreeFingerprint) {
                return
            }
            lastTreeFingerprint = fp

            println(
                "[AttachDialog] apply tree bundle='$bundleKey' " +
                    "raw=${deviceProcessMap.entries.joinToString { "${it.key}=${it.value.size}" }} " +
                    "filtered=${filteredForDisplay.entries.joinToString { "${it.key}=${it.value.size}" }}"
            )

            // Preserve the selected process across the rebuild by equality, not by tree path indices.
            val prevSelectedProcess = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)
                ?.userObject as? ProcessInfo

            val root = tree.model.root as DefaultMutableTreeNode
            // Only devices in the current list get nodes, and a device with no cached processes
            // gets an empty node.
            root.removeAllChildren()

            for (device in devices) {
                val deviceNode = DefaultMutableTreeNode(device.displayName)
                root.add(deviceNode)

                val processes = filteredForDisplay[device.displayName] ?: emptyList()
                for (process in processes) {
                    deviceNode.add(DefaultMutableTreeNode(process))
                }
            }

            (tree.model as DefaultTreeModel).reload()

            for (i in 0 until tree.rowCount) {
                tree.expandRow(i)
            }

            if (prevSelectedProcess != null) {
                val path = findTreePathForProcess(root, prevSelectedProcess)
                if (path != null) {
                    tree.selectionPath = path
                }
            }

            // reload() drops the selection unless it was restored above, so the OK state is
            // recomputed.
            updateOkButtonState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Bundle to filter on: prefer the selected Harmony run config, else the first Harmony config that has bundleName,
     * else project default from [OhosProjectDataService] (avoids showing unrelated app jpid lines).
     */
    private fun getSelectedBundleName(): String {
        // Example: if the selected config has a blank bundleName, the first Harmony config with a
        // non-blank one wins, otherwise the project default is used.
        val rm = RunManager.getInstance(project)
        val fromSelected = configComboBox.selectedItem?.toString()
            ?.let { name ->
                rm.allSettings.firstOrNull { it.name == name }?.configuration as? HarmonyRunConfiguration
            }?.configOptions?.bundleName?.trim().orEmpty()
        if (fromSelected.isNotEmpty()) return fromSelected

        return rm.allSettings
            .firstNotNullOfOrNull { s ->
                (s.configuration as? HarmonyRunConfiguration)?.configOptions?.bundleName?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
            ?: OhosProjectDataService.getInstance(project).getBundleName().trim()
    }

    private fun filterProcessesBySelectedBundle(
        processes: List<ProcessInfo>,
        bundleName: String
    ): List<ProcessInfo> {
        // An empty key disables filtering; otherwise packageName must match exactly.
        if (bundleName.isEmpty()) return processes
        return processes.filter { it.packageName == bundleName }
    }

    private fun fingerprintTreeContent(
        devices: List<HarmonyDevice>,
        deviceProcessMap: Map<String, List<ProcessInfo>>,
        bundleFilterKey: String
    ): String {
        val sb = StringBuilder()
        // Including the bundle key means a config switch rebuilds even when the raw process lists
        // are unchanged.
        sb.append(bundleFilterKey).append('!')
        for (d in devices) {
            sb.append(d.deviceId).append('#')
            // Devices are keyed by deviceId here, while the process lists are looked up by display
            // name.
            val list = deviceProcessMap[d.displayName] ?: emptyList()
            for (p in list.sortedWith(compareBy<ProcessInfo> { it.pid }.thenBy { it.packageName })) {
                sb.append(p.pid).append(':').append(p.packageName).append(';')
            }
            sb.append('|')
        }
        return sb.toString()
    }

    /** Path from tree root (hidden root) to the ProcessInfo leaf node. */
    private fun findTreePathForProcess(root: DefaultMutableTreeNode, target: ProcessInfo): TreePath? {
        // Depth-first search; on success chain holds root, device node and process node in order.
        val chain = mutableListOf<TreeNode>()
        if (searchPath(chain, target, root)) {
            return TreePath(chain.toTypedArray())
        }
        return null
    }

    private fun searchPath(path: MutableList<TreeNode>, target: ProcessInfo, node: DefaultMutableTreeNode): Boolean {
        path.add(node)
        // Root and device nodes hold Strings, so normally only a ProcessInfo node matches; the
        // first match in device order wins.
        if (node.userObject == target) {
            return true
        }
        for (i in 0 until node.childCount) {
            if (searchPath(path, target, node.getChildAt(i) as DefaultMutableTreeNode)) {
                return true
            }
        }
        // Backtracks so the chain holds only the current path.
        path.removeAt(path.size - 1)
        return false
    }
    
    private fun stopPolling() {
        pollingTimer?.stop()
        pollingTimer = null
    }

    override fun dispose() {
        // Set first so callbacks already queued with invokeLater return without touching the tree.
        attachDialogDisposed = true
        // Stop/close tracking sessions owned by this dialog.
        trackSessions.values.forEach { it.close() }
        // Clearing lets a session registered after this point be caught by the disposed check in
        // startTrackSession.
        trackSessions.clear()
        currentDeviceProcessMap.clear()
        lastTreeFingerprint = null
        stopPolling()
        super.dispose()
    }
    
    private fun updateOkButtonState() {
        val selectedNode = tree.lastSelectedPathComponent as? DefaultMutableTreeNode
        val isProcessSelected = selectedNode?.userObject is ProcessInfo
        // A process must be selected, and no LLDB session may exist.
        val canAttachNow = !hasActiveAttachSession()
        setOKActionEnabled(isProcessSelected && canAttachNow)
    }

    override fun doOKAction() {
        // Checked again at click time because a session can start between polling ticks.
        if (hasActiveAttachSession()) {
            Messages.showWarningDialog(
                project,
                "An attach debug session is already running. Only single attach is supported.",
                "Attach Debugger"
            )
            updateOkButtonState()
            return
        }
        super.doOKAction()
    }
    
    override fun createCenterPanel(): JComponent {
        val mainPanel = JPanel(BorderLayout())
        mainPanel.preferredSize = Dimension(600, 500)
        
        // Top panel for dropdowns
        val topPanel = JPanel()
        topPanel.layout = BoxLayout(topPanel, BoxLayout.Y_AXIS)
        topPanel.border = BorderFactory.createEmptyBorder(0, 0, 10, 0)
        
        val titleLabel = JLabel("Select a process to attach to:").apply {
            alignmentX = 0f
        }
        topPanel.add(titleLabel)
        topPanel.add(Box.createVerticalStrut(10))
        // The two struts add 25 px of space below the title.
        topPanel.add(Box.createVerticalStrut(15))
        
        // Harmony Debugger Settings from
        val configPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            alignmentX = 0f
        }
        val configLabel = JLabel("Use Harmony Debugger Settings from: ")
        configPanel.add(configLabel)
        configPanel.add(Box.createHorizontalStrut(5))
        // Caps the width so BoxLayout does not stretch the combo across the row.
        configComboBox.maximumSize = Dimension(300, configComboBox.preferredSize.height)
        configPanel.add(configComboBox)
        configPanel.add(Box.createHorizontalGlue())
        topPanel.add(configPanel)
        
        topPanel.add(Box.createVerticalStrut(10))
        
        // Debug type (placeholder - disabled)
        val debugTypePanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            alignmentX = 0f
        }
        val debugTypeLabel = JLabel("Debug Type: ").apply {
            foreground = Color.GRAY
        }
        debugTypePanel.add(debugTypeLabel)
        debugTypePanel.add(Box.createHorizontalStrut(5))
        // Disabled with one fixed entry; its value is never read.
        val debugTypeCombo = ComboBox<String>(arrayOf("Detect Automatically")).apply {
            isEnabled = false
            maximumSize = Dimension(300, preferredSize.height)
        }
        debugTypePanel.add(debugTypeCombo)
        debugTypePanel.add(Box.createHorizontalGlue())
        topPanel.add(debugTypePanel)
        
        mainPanel.add(topPanel, BorderLayout.NORTH)
        
        // Center panel with tree
        val scrollPane = JBScrollPane(tree)
        mainPanel.add(scrollPane, BorderLayout.CENTER)
        
        return mainPanel
    }
    
    /**
     * Returns null when a device node or a message node is selected, or when nothing is.
     */
    fun getSelectedProcess(): ProcessInfo? {
        val selectedNode = tree.lastSelectedPathComponent as? DefaultMutableTreeNode
        return selectedNode?.userObject as? ProcessInfo
    }

    fun getSelectedAbilityName(): String {
        val selectedConfigName = configComboBox.selectedItem?.toString() ?: return "EntryAbility"
        val runManager = RunManager.getInstance(project)
        val config = runManager.allSettings
            .find { it.name == selectedConfigName }
            ?.configuration as? HarmonyRunConfiguration
        // Falls back to "EntryAbility" when no config is selected, the name matches no Harmony
        // config, or abilityName is blank.
        return config?.configOptions?.abilityName?.ifBlank { "EntryAbility" } ?: "EntryAbility"
    }
}
