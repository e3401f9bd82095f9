/*
 * Registers an editor for virtual files that carry a debug process under DEBUG_PROCESS and rejects
 * all other files in accept. Matching files open in a DisassemblyFileEditor, and
 * HIDE_DEFAULT_EDITOR keeps the platform's default editor from showing beside it.
 */
package org.lorvenor.kmp.tools.ohos.debugger.disassembly

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DisassemblyEditorProvider : FileEditorProvider, DumbAware {
    override fun accept(project: Project, file: VirtualFile): Boolean {
        return file.getUserData(DisassemblyEditorKeys.DEBUG_PROCESS) != null
    }

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        return DisassemblyFileEditor(file)
    }

    override fun getEditorTypeId(): String {
        return "OhosLldbDisassemblyEditor"
    }

    override fun getPolicy(): FileEditorPolicy {
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR
    }
}
