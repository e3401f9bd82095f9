package org.lorvenor.kmp.tools.ohos.device

import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService

/**
 * Centralized resolver for hdc executable file path.
 * Derives the path from DevEcoPathService or uses default DevEco Studio installation path.
 */
object HdcPathResolver {

    /**
     * Determines if the current OS is Windows.
     */
    private val isWindows: Boolean
        get() {
            // Any os.name containing "win" counts as Windows; every other OS, Linux included, gets
            // the non-Windows layout below.
            val osName = System.getProperty("os.name").lowercase()
            return osName.contains("win")
        }

    /**
     * Returns the default DevEco Studio installation root for the current OS.
     * - macOS: /Applications/DevEco-Studio.app/Contents
     * - Windows: C:\Program Files\Huawei\DevEco Studio
     */
    private fun getDefaultDevEcoRootForOs(): String {
        // Used only when DevEcoPathService has a blank path; every non-Windows OS gets the macOS
        // bundle path.
        return if (isWindows) {
            "C:\\Program Files\\Huawei\\DevEco Studio"
        } else {
            "/Applications/DevEco-Studio.app/Contents"
        }
    }

    /**
     * Builds hdc path from a DevEco Studio root path.
     * Pure string manipulation, no file system access - safe for EDT.
     *
     * @param devEcoRoot The root path of DevEco Studio installation; surrounding whitespace and trailing separators are removed
     * @return hdc toolchain path with correct OS separators
     * @example macOS: "/Applications/DevEco-Studio.app/Contents" -> "/Applications/DevEco-Studio.app/Contents/sdk/default/openharmony/toolchains/hdc"
     * @example Windows: "C:\Program Files\Huawei\DevEco Studio" -> "C:\Program Files\Huawei\DevEco Studio\sdk\default\openharmony\toolchains\hdc.exe"
     */
    private fun buildHdcPathFromDevEcoRoot(devEcoRoot: String): String {
        // Trailing separators are stripped so the join adds exactly one, e.g. " /opt/DevEco/ "
        // becomes "/opt/DevEco/sdk/default/openharmony/toolchains/hdc".
        val normalizedRoot = devEcoRoot.trim().trimEnd('/', '\\')
        return if (isWindows) {
            "$normalizedRoot\\sdk\\default\\openharmony\\toolchains\\hdc.exe"
        } else {
            "$normalizedRoot/sdk/default/openharmony/toolchains/hdc"
        }
    }

    /**
     * Resolves the hdc executable path for the current OS.
     * Uses DevEcoPathService if available, otherwise falls back to OS default DevEco Studio installation path.
     *
     * @param project The project to retrieve DevEco path from
     * @return The OS-appropriate path to the hdc executable
     */
    fun getHdcPath(project: Project): String {
        // Try to get DevEco root from DevEcoPathService first
        val devEcoService = DevEcoPathService.getInstance(project)
        // An empty or whitespace-only path falls back to the OS default; any other value is used
        // without checking that it exists.
        val devEcoRoot = devEcoService.getPathString().let {
            if (it.isNotBlank()) it else getDefaultDevEcoRootForOs()
        }

        // The result is never checked against the file system, so callers may get a path to a
        // missing file.
        return buildHdcPathFromDevEcoRoot(devEcoRoot)
    }
}
