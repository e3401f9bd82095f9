package org.lorvenor.kmp.tools.ohos.device

import com.intellij.icons.AllIcons
import javax.swing.Icon

/**
 * A device as `hdc list targets` names it. An emulator is reached over TCP, so its id is `ip:port`.
 */
data class HarmonyDevice(
    val deviceId: String,
    val displayName: String,
    val isEmulator: Boolean,
) {
    fun getIcon(): Icon? = if (isEmulator) AllIcons.Nodes.Virtual else AllIcons.Nodes.Deploy

    companion object {
        private val IP_PORT = Regex("""^[\w.-]+:\d+$""")

        fun fromDeviceId(id: String): HarmonyDevice {
            val emulator = IP_PORT.matches(id)
            return HarmonyDevice(id, if (emulator) "Emulator ($id)" else "Device ($id)", emulator)
        }
    }
}
