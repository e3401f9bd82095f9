package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.xdebugger.XDebugSession
import org.lorvenor.kmp.tools.ohos.debugger.DebugModeContext
import org.lorvenor.kmp.tools.ohos.debugger.LLDBDebugProcess
import org.lorvenor.kmp.tools.ohos.device.HarmonyDevice

/**
 * The debug process HarmonyDebugRunner starts once the app runs on the device: an [LLDBDebugProcess]
 * for the app's pid, with the device (HDC_UTID) and bundle (OHOS_BUNDLE_NAME) in LLDB's environment
 * and the run configuration's LLDB startup lines; a debug run (not an attach) gets the debug-mode
 * context. It attaches when the session is initialized; a missing pid ends the session there.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
internal fun HarmonyDebugProcess(
    session: XDebugSession,
    deviceId: String,
    bundleName: String,
    isAttachMode: Boolean,
    appPid: String?,
    debugModeContext: DebugModeContext?,
    device: HarmonyDevice,
    options: HarmonyRunConfigurationOptions,
): LLDBDebugProcess {
    val environment = mapOf("HDC_UTID" to deviceId, "OHOS_BUNDLE_NAME" to bundleName)
    // A debug run (not an attach) of the started app is in debug mode: the ArkTS bridge after continue, force-stop at Stop.
    val context = debugModeContext ?: appPid?.takeIf { !isAttachMode }?.let { DebugModeContext.create(deviceId, bundleName, options.abilityName, it) }
    return LLDBDebugProcess(session, appPid.orEmpty(), environment, options.lldbStartupCommands).also { process ->
        context?.let(process::setDebugModeContext)
    }
}
