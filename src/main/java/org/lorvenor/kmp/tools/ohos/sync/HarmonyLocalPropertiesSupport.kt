package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.io.StringReader
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

/**
 * Harmony-specific `local.properties` keys for this plugin (KMP Gradle module, publish tasks).
 *
 * Keys listed here are written to `local.properties` only when the project looks like a HarmonyOS (OpenHarmony) workspace;
 * not applied to Android/JVM projects.
 */
object HarmonyLocalPropertiesSupport {

    const val KEY_OHOS_PATH = "local.ohos.path"
    const val KEY_DEV_ECO_PATH = "local.deveco.path"
    const val KEY_KMP_GRADLE_MODULE = "kmpHarmonyGradleModule"
    const val KEY_PUBLISH_DEBUG_TASK = "harmonyPublishDebugTask"
    const val KEY_PUBLISH_RELEASE_TASK = "harmonyPublishReleaseTask"

    private const val FILE_NAME = "local.properties"

    /** Candidate directory names when `local.ohos.path` is unset (first existing directory wins). */
    private val DEFAULT_OHOS_DIR_CANDIDATES = listOf("harmonyApp", "harmonyapp")

    /** Default harmony entries merged into `local.properties` (only missing keys are appended). */
    private val AUTO_APPEND_ENTRIES: LinkedHashMap<String, String> = linkedMapOf(
        KEY_KMP_GRADLE_MODULE to "composeApp",
        KEY_PUBLISH_DEBUG_TASK to "publishDebugBinariesToHarmonyApp",
        KEY_PUBLISH_RELEASE_TASK to "publishReleaseBinariesToHarmonyApp",
    )

    /**
     * Reads a property value from `local.properties` under the project root, or null if missing/blank.
     */
    fun readProperty(project: Project, key: String): String? {
        // A project without a base path has no local.properties, so the result is null.
        val basePath = project.basePath ?: return null
        val file = File(basePath, FILE_NAME)
        if (!file.isFile) return null
        return try {
            val props = Properties()
            // Properties.load from a stream decodes as ISO-8859-1. Any read or parse failure is
            // treated like a missing key.
            file.inputStream().use { props.load(it) }
            props.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Lookup order is file value, then built-in default, then defaultValue. For the three
     * auto-append keys, defaultValue is never reached.
     */
    fun readPropertyOrDefault(project: Project, key: String, defaultValue: String): String =
        readProperty(project, key) ?: AUTO_APPEND_ENTRIES[key] ?: defaultValue

    fun getKmpGradleModule(project: Project): String =
        readPropertyOrDefault(project, KEY_KMP_GRADLE_MODULE, AUTO_APPEND_ENTRIES.getValue(KEY_KMP_GRADLE_MODULE))

    fun getPublishDebugTask(project: Project): String =
        readPropertyOrDefault(project, KEY_PUBLISH_DEBUG_TASK, AUTO_APPEND_ENTRIES.getValue(KEY_PUBLISH_DEBUG_TASK))

    fun getPublishReleaseTask(project: Project): String =
        readPropertyOrDefault(project, KEY_PUBLISH_RELEASE_TASK, AUTO_APPEND_ENTRIES.getValue(KEY_PUBLISH_RELEASE_TASK))

    /**
     * True when the IntelliJ project base matches a HarmonyOS app root (oh-package.json5/json under `local.ohos.path`
     * or common `harmonyApp` / `harmonyapp` siblings). Harmony `local.properties` entries are only auto-appended in this case.
     */
    fun looksLikeHarmonyProject(project: Project): Boolean {
        val basePath = project.basePath ?: return false
        val projectRoot = Paths.get(basePath)
        val ohosPathProp = readPropertyFromFile(File(basePath, FILE_NAME), KEY_OHOS_PATH)
        return looksLikeHarmonyProjectAt(projectRoot, ohosPathProp)
    }

    /**
     * Appends missing harmony keys to [content]; does not remove lines or keys.
     * [content] should be the current file text (empty string for a new document).
     */
    private fun mergeIntoExisting(content: String): String {
        val props = Properties()
        if (content.isNotBlank()) {
            props.load(StringReader(content))
        }

        val linesToAppend = mutableListOf<String>()
        for ((key, defaultValue) in AUTO_APPEND_ENTRIES) {
            // Presence is checked on the raw text, and commented-out lines count as present, so "#
            // kmpHarmonyGradleModule=x" keeps the key from being re-added.
            if (!content.contentHasKey(key)) {
                // A line like "kmpHarmonyGradleModule = shared" fails the exact "key=" text test
                // but is parsed by Properties, so "kmpHarmonyGradleModule=shared" is appended.
                val value = props.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() } ?: defaultValue
                linesToAppend.add("$key=$value")
            }
        }

        if (linesToAppend.isEmpty()) {
            return content.normalizeTrailingNewline()
        }

        val sb = StringBuilder()
        sb.append(content)
        // Keeps the first appended entry from joining the last existing line.
        if (sb.isNotEmpty() && !sb.endsWith("\n")) {
            sb.append('\n')
        }
        linesToAppend.forEachIndexed { index, line ->
            if (index > 0) sb.append('\n')
            sb.append(line)
        }
        return sb.toString().normalizeTrailingNewline()
    }

    /**
     * Ensures [FILE_NAME] exists at the project root and includes harmony keys when this project is Harmony.
     * For existing files, only missing keys are appended; existing lines are never removed.
     * No-op when the project is not detected as a HarmonyOS workspace.
     */
    fun ensureInProject(project: Project) {
        // Non-Harmony projects never get the file created or modified.
        if (!looksLikeHarmonyProject(project)) return

        val basePath = project.basePath ?: return
        val ioFile = File(basePath, FILE_NAME)

        val currentContent = if (ioFile.isFile) {
            ioFile.readText()
        } else {
            ""
        }
        val updated = mergeIntoExisting(currentContent)
        // Comparing normalized text means trailing-whitespace differences alone never cause a
        // write.
        if (updated.normalizeTrailingNewline() == currentContent.normalizeTrailingNewline()) return

        // The new text is computed now but written later on the UI thread. The project may be
        // disposed by then.
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            ApplicationManager.getApplication().runWriteAction {
                ioFile.parentFile?.mkdirs()
                // Without a base directory nothing is written.
                val vFile = findOrCreateLocalPropertiesVirtualFile(project, ioFile) ?: return@runWriteAction
                VfsUtil.saveText(vFile, updated)
            }
        }
    }

    private fun findOrCreateLocalPropertiesVirtualFile(project: Project, ioFile: File): VirtualFile? {
        // Order: child already known to the VFS, then a refresh for a file created on disk outside
        // the IDE, then a new file.
        val baseDir = project.baseDir ?: return null
        baseDir.findChild(FILE_NAME)?.let { return it }
        LocalFileSystem.getInstance().refreshAndFindFileByIoFile(ioFile)?.let { return it }
        return baseDir.createChildData(null, FILE_NAME)
    }

    private fun String.contentHasKey(key: String): Boolean =
        lineSequence().any { lineDefinesKey(it, key) }

    private fun lineDefinesKey(line: String, key: String): Boolean {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return false
        // Both "#key=" and "# key=" match.
        val payload = if (trimmed.startsWith("#")) trimmed.substringAfter('#').trimStart() else trimmed
        // Needs the exact "key=" prefix, so neither "key =" nor "keyX=" matches.
        return payload.startsWith("$key=")
    }

    private fun looksLikeHarmonyProjectAt(projectRoot: Path, ohosPathProperty: String?): Boolean {
        val ohosRoot = resolveOhosRoot(projectRoot, ohosPathProperty) ?: return false
        return hasOhPackageManifest(ohosRoot)
    }

    private fun resolveOhosRoot(projectRoot: Path, ohosPathProperty: String?): Path? {
        // A relative value is resolved against the project root, e.g. "../harmonyApp". A value
        // that is not a directory falls through to the default names.
        if (!ohosPathProperty.isNullOrBlank()) {
            val p = Paths.get(ohosPathProperty)
            val resolved = if (p.isAbsolute) p.normalize() else projectRoot.resolve(p).normalize()
            if (resolved.toFile().isDirectory) return resolved
        }
        for (name in DEFAULT_OHOS_DIR_CANDIDATES) {
            val candidate = projectRoot.resolve(name)
            if (candidate.toFile().isDirectory) return candidate.normalize()
        }
        // Catches other casings such as "HarmonyApp". listFiles returns null if the directory
        // cannot be listed, and then the result is null.
        val siblings = projectRoot.toFile().listFiles()
        val harmony = siblings?.firstOrNull {
            it.isDirectory && it.name.equals("harmonyapp", ignoreCase = true)
        }
        return harmony?.toPath()?.normalize()
    }

    private fun hasOhPackageManifest(ohosRoot: Path): Boolean {
        val dir = ohosRoot.toFile()
        if (!dir.isDirectory) return false
        // Either manifest form is accepted.
        return File(dir, "oh-package.json5").isFile || File(dir, "oh-package.json").isFile
    }

    private fun readPropertyFromFile(file: File, key: String): String? {
        if (!file.isFile) return null
        return try {
            val props = Properties()
            file.inputStream().use { props.load(it) }
            props.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    private fun String.normalizeTrailingNewline(): String =
        trimEnd().let { if (it.isEmpty()) "" else it + "\n" }
}
