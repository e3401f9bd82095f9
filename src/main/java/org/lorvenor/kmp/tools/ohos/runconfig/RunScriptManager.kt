package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.File
import java.io.FileOutputStream
import org.lorvenor.kmp.tools.ohos.runconfig.projectactivity.HarmonyRunConfigLoader

/**
 * Manages run-script copies under `<project>/runscript/` for HarmonyOS KMP projects.
 * Shell/bat sources live in plugin resources `/runscript/`.
 */
object RunScriptManager {

    private val LOG = Logger.getInstance(RunScriptManager::class.java)
    private const val SCRIPT_DIR = "runscript"

    /**
     * All scripts packaged with the plugin.
     * Each entry is (resourcePath in plugin jar, fileName to write in project).
     */
    private val ALL_SCRIPTS = listOf(
        ScriptInfo("/runscript/runOhosApp-Mac.sh", "runOhosApp-Mac.sh"),
        ScriptInfo("/runscript/runOhosApp-Win.bat", "runOhosApp-Win.bat"),
        ScriptInfo("/runscript/runDebugOhosApp-Mac.sh", "runDebugOhosApp-Mac.sh"),
        ScriptInfo("/runscript/runDebugOhosApp-Win.bat", "runDebugOhosApp-Win.bat"),
    )

    /**
     * Pairs a classpath resource path with the file name it is written to under runscript/.
     */
    private data class ScriptInfo(
        val resourcePath: String,
        val fileName: String,
    )

    /**
     * Returns the `runscript/` directory under the project root (creates if needed).
     */
    private fun getScriptDir(basePath: String): File {
        val dir = File(basePath, SCRIPT_DIR)
        // An existing directory is reused as is; only an absent one is created.
        if (!dir.exists()) {
            dir.mkdirs()
            LOG.info("[RunScriptManager] Created script directory: ${dir.absolutePath}")
        }
        return dir
    }

    /**
     * Copies ALL plugin-packaged run scripts to `<project>/runscript/`.
     * Skips any script that already exists in the project.
     */
    fun copyAllScriptsToProject(project: Project) {
        // Only copy scripts for HarmonyOS projects
        if (!HarmonyRunConfigLoader.isHarmonyOSProject(project)) {
            LOG.info("[RunScriptManager] Not a HarmonyOS project, skipping script copy")
            return
        }

        // Without a base path there is no project root to write into, so the copy is skipped
        // instead of failing.
        val basePath = project.basePath ?: run {
            LOG.warn("[RunScriptManager] Project basePath is null, skipping script copy")
            return
        }

        val scriptDir = getScriptDir(basePath)

        for (script in ALL_SCRIPTS) {
            val target = File(scriptDir, script.fileName)
            // Existing files are never overwritten, so local edits to a copied script survive
            // later calls.
            if (target.exists()) {
                LOG.info("[RunScriptManager] Script already exists, skipping: ${script.fileName}")
            } else {
                // A failure on one script is logged and the loop moves on, so the other scripts
                // are still copied.
                try {
                    copyResourceToFile(script.resourcePath, target)
                } catch (e: Exception) {
                    LOG.warn("[RunScriptManager] Could not copy ${script.fileName}: ${e.message}")
                }
            }
        }
    }

    /**
     * Ensures the specific script for the given execution mode exists in the project.
     * If missing, copies it from plugin resources on demand.
     * Returns the target file path.
     */
    fun ensureScriptInProject(project: Project, resourcePath: String, fileName: String): File {
        val basePath = project.basePath ?: throw IllegalStateException("Unable to get project root directory")
        val scriptDir = File(basePath, SCRIPT_DIR)

        // No script directory yet: copy the full script set first
        if (!scriptDir.exists()) {
            LOG.info("[RunScriptManager] runscript/ directory not found, copying all scripts")
            copyAllScriptsToProject(project)
        }

        val target = File(scriptDir, fileName)
        if (!target.exists()) {
            LOG.info("[RunScriptManager] Script not found, copying: $fileName")
            copyResourceToFile(resourcePath, target)
        }
        // A zero-length or non-regular file counts as unusable. An existing empty file is not
        // copied again, so it has to be removed before a new copy can happen.
        if (!target.isFile || target.length() == 0L) {
            throw IllegalStateException(
                "Run script missing or empty after copy: ${target.absolutePath}. " +
                    "Reinstall the plugin or restore runscript/ from the plugin JAR."
            )
        }

        return target
    }

    /**
     * Copies a resource from plugin JAR to target file with executable permission.
     */
    private fun copyResourceToFile(resourcePath: String, target: File) {
        val resource = RunScriptManager::class.java.getResource(resourcePath)
            ?: throw IllegalStateException(
                "Plugin resource not found: $resourcePath (reinstall the OHOS KMP plugin)"
            )
        // Both streams are closed by use even if the copy throws. FileOutputStream truncates any
        // existing file first.
        resource.openStream().use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output)
            }
        }
        // The execute bit lets the .sh scripts run directly. Single-argument setExecutable grants
        // it to the owner only.
        target.setExecutable(true)
        LOG.info("[RunScriptManager] Copied script to ${target.absolutePath}")
    }
}
