/*
 * Shows the debug process's disassembly view as an editor tab. The constructor reads the process
 * from the file's DEBUG_PROCESS user data and takes the component of its disassembly view. Both
 * must exist before the tab opens, or construction fails with IllegalArgumentException. The tab
 * stays valid until the engine stops, keeps no state and never reports changes.
 */
package org.lorvenor.kmp.tools.ohos.debugger.disassembly

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorLocation
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import org.lorvenor.kmp.tools.ohos.debugger.LLDBDebugProcess

class DisassemblyFileEditor(
    private val file: VirtualFile,
) : UserDataHolderBase(), FileEditor {
    private val debugProcess: LLDBDebugProcess =
        file.getUserData(DisassemblyEditorKeys.DEBUG_PROCESS)
            ?: throw IllegalArgumentException("Disassembly tab file missing DEBUG_PROCESS user data")
    private val root: JComponent

    init {
        val view = debugProcess.getLLDBDisassemblyView()
        requireNotNull(view) { "LLDBDisassemblyView must be created before opening editor" }
        root = view.component
    }

    override fun getComponent(): JComponent = root

    override fun getPreferredFocusedComponent(): JComponent = root

    override fun getName(): String = "Disassembly"

    override fun getFile(): VirtualFile = file

    override fun setState(state: FileEditorState) = Unit

    override fun getState(level: FileEditorStateLevel): FileEditorState = FileEditorState.INSTANCE

    override fun isModified(): Boolean = false

    override fun isValid(): Boolean = !debugProcess.isEngineStopped

    /**
     * Only selections the debug process has not flagged as programmatic count as user selections,
     * so its own focus changes do not trigger this callback.
     */
    override fun selectNotify() {
        if (!debugProcess.isDisassemblyEditorProgrammaticFocus) {
            debugProcess.onDisassemblyEditorUserSelected()
        }
    }

    override fun deselectNotify() = Unit

    override fun addPropertyChangeListener(listener: PropertyChangeListener) = Unit

    override fun removePropertyChangeListener(listener: PropertyChangeListener) = Unit

    override fun getCurrentLocation(): FileEditorLocation? = null

    override fun dispose() = Unit
}
