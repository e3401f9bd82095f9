/*
 * Registers DisassemblyFileType with the platform so that files ending in its default extension,
 * ohosdisasm, map to it.
 */
package org.lorvenor.kmp.tools.ohos.debugger.disassembly

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeConsumer
import com.intellij.openapi.fileTypes.FileTypeFactory

class DisassemblyFileTypeFactory : FileTypeFactory() {
    override fun createFileTypes(consumer: FileTypeConsumer) {
        consumer.consume(DisassemblyFileType, DisassemblyFileType.DEFAULT_EXTENSION)
    }
}
