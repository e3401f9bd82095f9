package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmStatic

/**
 * Project-level service for caching DevEco Studio SDK paths.
 *
 * Caches the result of [OhosProjectPath.getDevEcoPath] for fast access.
 */
@Service(Service.Level.PROJECT)
class DevEcoPathService(private val project: Project) {

    companion object {
        private val LOG = Logger.getInstance(DevEcoPathService::class.java)

        @JvmStatic
        fun getInstance(project: Project): DevEcoPathService =
            project.getService(DevEcoPathService::class.java)
    }

    /**
     * Atomic so refresh and reads from different threads see one whole value. getAndSet also
     * returns the old value, which is used for change logging. Null means no path was resolved.
     */
    private val cachedPath = AtomicReference<Path?>(null)

    /**
     * Resolved at construction so the first getPath reflects the current settings without an
     * explicit refresh.
     */
    init {
        // Eagerly cache the path on initialization
        refresh()
    }

    /**
     * Returns the cached DevEco Studio SDK path.
     *
     * May be null if no path could be resolved.
     */
    fun getPath(): Path? = cachedPath.get()

    /**
     * Returns the cached DevEco Studio SDK path as a string.
     *
     * Falls back to [OhosProjectPath.getDefaultDevEcoPathString] when path is null,
     * ensuring callers always have a usable path value.
     */
    fun getPathString(): String =
        cachedPath.get()?.toString() ?: OhosProjectPath.getDefaultDevEcoPathString()

    /**
     * Returns the path to the hdc binary.
     *
     * Uses the cached DevEco path when available, otherwise falls back to
     * [OhosProjectPath.getDefaultDevEcoPathString].
     */
    fun getHdcPath(): String {
        // Never null: an unresolved path falls back to the default location, so an hdc path is
        // always produced even if it does not exist.
        val base = getPathString()
        // For example, "Windows 10" becomes "windows 10" and gets backslashes plus hdc.exe, while
        // "Linux" or "Mac OS X" get forward slashes.
        val isWindows = System.getProperty("os.name").lowercase().contains("win")
        return if (isWindows) {
            "$base\\sdk\\default\\openharmony\\toolchains\\hdc.exe"
        } else {
            "$base/sdk/default/openharmony/toolchains/hdc"
        }
    }

    /**
     * Refreshes the cached path by re-reading from [OhosProjectPath.getDevEcoPath].
     *
     * Call this when the user changes DevEco Studio path settings.
     */
    fun refresh() {
        val newPath = OhosProjectPath.getDevEcoPath(project)
        val old = cachedPath.getAndSet(newPath)
        // Logged only on change; Path equality decides.
        if (old != newPath) {
            LOG.info("DevEco path updated: $old -> $newPath")
        }
    }

    /**
     * Applies `local.deveco.path` from the editor document when the user has edited the file.
     */
    fun applyDevEcoPathFromEditorDocument(rawProperty: String?) {
        // rawProperty may be null, and the resolved path may be null too; both are cached as-is.
        val newPath = OhosProjectPath.resolveDevEcoPathForPropertyValue(rawProperty, project.basePath)
        val old = cachedPath.getAndSet(newPath)
        if (old != newPath) {
            LOG.info("DevEco path updated from editor document: $old -> $newPath")
        }
    }
}
