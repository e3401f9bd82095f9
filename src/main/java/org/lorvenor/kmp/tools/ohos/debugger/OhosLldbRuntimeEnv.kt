package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath
import java.io.File
import java.nio.file.Path
import java.util.Locale

/**
 * LLDB runtime layout: Windows needs native loader path and Python module dirs.
 *
 * OpenHarmony `llvm` ships a Python tree under `bin/python/`.
 */
object OhosLldbRuntimeEnv {

    /** Fixed internal layout under a DevEco Studio install root. */
    private const val LLVM_RELATIVE_TO_DEV_ECO = "sdk/default/openharmony/native/llvm"

    /**
     * Written by prepare and clear, read during lookups that may run on other threads. Null means
     * falling back to the default install, then LLDB_ROOT.
     */
    @Volatile
    private var preparedLldbRootFromDevEco: String? = null

    private fun llvmRootUnderDevEcoInstall(devEcoInstallRoot: Path): File {
        return devEcoInstallRoot.resolve(LLVM_RELATIVE_TO_DEV_ECO).normalize().toFile()
    }

    /**
     * Caches the LLVM root under the project's DevEco path so later lookups see the latest DevEco path.
     */
    fun prepareLldbRootFromDevEco(project: Project) {
        // Cleared first so a missing or invalid DevEco path never leaves the root from an earlier
        // path cached.
        preparedLldbRootFromDevEco = null
        // A failing service counts as no path, so OhosProjectPath is tried instead.
        val devEcoBase = try {
            DevEcoPathService.getInstance(project).getPath()
        } catch (_: Exception) {
            null
        } ?: OhosProjectPath.getDevEcoPath(project)
        ?: return
        val llvmRoot = llvmRootUnderDevEcoInstall(devEcoBase)
        if (!isValidOpenHarmonyLlvmRoot(llvmRoot)) return
        preparedLldbRootFromDevEco = llvmRoot.absolutePath
    }

    fun clearPreparedLldbRoot() {
        preparedLldbRootFromDevEco = null
    }

    private fun isValidOpenHarmonyLlvmRoot(root: File): Boolean {
        if (!root.isDirectory) return false
        val os = System.getProperty("os.name")?.lowercase(Locale.ROOT).orEmpty()
        return when {
            // On Windows only the DLL counts; elsewhere any of the three libraries marks a valid
            // root.
            os.contains("win") -> File(root, "bin/liblldb.dll").isFile
            else -> File(root, "bin/liblldb.dll").isFile ||
                File(root, "lib/liblldb.dylib").isFile ||
                File(root, "lib/liblldb.so").isFile
        }
    }

    /** Mutates [env] only; no-op outside Windows and macOS or when no LLVM root with `python3` is found. */
    fun mergeEmbeddedPythonFromDevEcoLlvm(env: MutableMap<String, String>) {
        // With no os.name the env map is left unchanged.
        val os = System.getProperty("os.name")?.lowercase(Locale.ROOT) ?: return
        if (!os.contains("win") && !os.contains("mac") && !os.contains("darwin")) return
        val root = resolveLldbRootOrNull() ?: return
        val py3 = File(root, "python3")
        if (!py3.isDirectory) return
        // Set even when the lib dir below is missing; PYTHONPATH is then left unset.
        env["LLDB_PYTHON_HOME"] = py3.absolutePath

        val libDir = File(root, "bin/python/lib")
        if (!libDir.isDirectory) return
        // Only names like python3.11 match; the greatest name by string order wins.
        val pyVerDir = libDir.listFiles()
            ?.filter { it.isDirectory && it.name.matches(Regex("^python3\\.\\d+$")) }
            ?.maxByOrNull { it.name }
            ?: return
        env["PYTHONPATH"] = pyVerDir.absolutePath
    }

    private fun resolveLldbRootOrNull(): String? {
        // Lookup order is the prepared root, then the default DevEco install, then LLDB_ROOT.
        preparedLldbRootFromDevEco?.let { return it }
        val defaultRoot = OhosProjectPath.getDefaultDevEcoPath()
        if (defaultRoot != null) {
            val llvmRoot = llvmRootUnderDevEcoInstall(defaultRoot)
            if (isValidOpenHarmonyLlvmRoot(llvmRoot)) return llvmRoot.absolutePath
        }
        // A blank LLDB_ROOT is ignored; a relative one resolves against the working directory.
        val s = System.getenv("LLDB_ROOT")?.trim()
        if (!s.isNullOrEmpty()) {
            val f = File(s)
            if (isValidOpenHarmonyLlvmRoot(f)) return f.absolutePath
        }
        return null
    }

    /**
     * Directory to prepend on `PATH` on Windows: llvm `bin` (contains `liblldb.dll`).
     */
    @JvmStatic
    fun windowsLldbBinDirForNativeLoader(): String? {
        val root = resolveLldbRootOrNull() ?: return null
        val bin = File(root, "bin")
        // A root valid only through a .dylib or .so yields null here.
        if (bin.isDirectory && File(bin, "liblldb.dll").isFile) return bin.absolutePath
        return null
    }
}
