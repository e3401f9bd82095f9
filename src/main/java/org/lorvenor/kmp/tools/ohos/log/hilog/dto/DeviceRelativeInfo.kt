/*
 * Holds one device's package options both ways: display name to pid, and pid to package name.
 * HiLogOptionChecker merges a freshly built instance into the cached one.
 */
package org.lorvenor.kmp.tools.ohos.log.hilog.dto

class DeviceRelativeInfo(
    val package2PidOptions: MutableMap<String, String> = mutableMapOf(),
    val pid2PackageOptions: MutableMap<String, String> = mutableMapOf()
) {

    fun clear() {
        package2PidOptions.clear()
        pid2PackageOptions.clear()
    }

    /**
     * For example, ("com.app", "123") stores "[123] com.app" → "123" and "123" → "com.app"; an
     * empty pid keeps the bare name.
     */
    fun addOption(pkg: String, pid: String) {
        val displayName = if (pid.isNotEmpty()) {
            "[$pid] $pkg"
        } else {
            pkg
        }
        package2PidOptions[displayName] = pid
        pid2PackageOptions[pid] = pkg
    }

    fun compareAndCopy(other: DeviceRelativeInfo): Boolean {
        // Only the display map is compared, and both maps are replaced together when it differs.
        val changed = package2PidOptions != other.package2PidOptions
        if (changed) {
            package2PidOptions.clear()
            package2PidOptions.putAll(other.package2PidOptions)
            pid2PackageOptions.clear()
            pid2PackageOptions.putAll(other.pid2PackageOptions)
        }
        return changed
    }
}
