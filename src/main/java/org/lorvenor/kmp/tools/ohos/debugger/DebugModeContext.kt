/*
 * Holds one debug target's device, bundle, ability and process id, plus its ports. create leaves
 * debuggerPort at 15037 and builds arkDebugPort from the pid, so pid 1234 gives
 * "ark:1234@Debugger".
 */
package org.lorvenor.kmp.tools.ohos.debugger

/**
 * 调试模式上下文
 */
data class DebugModeContext(
    val deviceId: String,
    val bundleName: String,
    val abilityName: String,
    val pid: String,
    /**
     * 调试端口，默认 15037
     */
    val debuggerPort: Int = 15037,
    val arkDebugPort: String
) {
    companion object {
        fun create(deviceId: String, bundleName: String, abilityName: String, pid: String): DebugModeContext {
            return DebugModeContext(
                deviceId = deviceId,
                bundleName = bundleName,
                abilityName = abilityName,
                pid = pid,
                arkDebugPort = "ark:$pid@Debugger"
            )
        }
    }
}
