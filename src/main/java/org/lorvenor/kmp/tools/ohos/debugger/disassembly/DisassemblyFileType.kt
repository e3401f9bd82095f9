/*
 * Describes the read-only binary file type used for disassembly tabs, named OHOS_LLDB_DISASSEMBLY,
 * with ohosdisasm as its default extension. It reports UTF-8 as the charset for every file,
 * whatever the content, and uses the debugger primitive icon.
 */
package org.lorvenor.kmp.tools.ohos.debugger.disassembly

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import java.nio.charset.StandardCharsets
import javax.swing.Icon

object DisassemblyFileType : FileType {
    const val DEFAULT_EXTENSION: String = "ohosdisasm"

    override fun getName(): String = "OHOS_LLDB_DISASSEMBLY"

    override fun getDescription(): String = "Harmony LLDB Disassembly"

    override fun getDefaultExtension(): String = DEFAULT_EXTENSION

    override fun getIcon(): Icon = AllIcons.Debugger.Db_primitive

    override fun isBinary(): Boolean = true

    override fun isReadOnly(): Boolean = true

    override fun getCharset(file: VirtualFile, content: ByteArray): String = StandardCharsets.UTF_8.name()
}
