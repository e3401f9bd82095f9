/*
 * Holds the user-data key that ties a virtual file to its LLDB debug process.
 */
package org.lorvenor.kmp.tools.ohos.debugger.disassembly

import com.intellij.openapi.util.Key
import org.lorvenor.kmp.tools.ohos.debugger.LLDBDebugProcess

object DisassemblyEditorKeys {
    val DEBUG_PROCESS: Key<LLDBDebugProcess> = Key.create("ohos.debug.disassembly.debugProcess")
}
