/*
 * Project-level service that caches a parsed OHOS project model. refresh parses the project again
 * and replaces the cache, and the getters read one snapshot of it, falling back to defaults when
 * the model or a field is missing or empty. getBundleName first parses the bundle name from disk
 * and consults the cache only when that yields nothing. getAbilityName parses the entry module's
 * ability again on each call.
 */
package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.sync.model.OhosProjectModel
import org.lorvenor.kmp.tools.ohos.sync.parser.OhosConfigParser
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.PROJECT)
class OhosProjectDataService(private val project: Project) {

    /**
     * Replaced as a whole, so each getter reads one consistent snapshot without locking.
     */
    private val cachedModel = AtomicReference<OhosProjectModel?>(null)

    companion object {
        private val LOG = Logger.getInstance(OhosProjectDataService::class.java)

        private const val DEFAULT_ENTRY_MODULE = "entry"

        fun getInstance(project: Project): OhosProjectDataService =
            project.getService(OhosProjectDataService::class.java)
    }

    fun refresh(ohosProjectPath: Path) {
        LOG.info("Refreshing project data from $ohosProjectPath")
        val model = OhosConfigParser.parseProject(ohosProjectPath)
        // Set before the null check, so a failed parse also discards the previously cached model.
        cachedModel.set(model)
        if (model != null) {
            LOG.info("Project data refreshed: bundle=${model.outputJsonBundleName}, modules=${model.modules.map { it.moduleName }}")
        } else {
            LOG.warn("Failed to parse project data from $ohosProjectPath")
        }
    }

    fun getModel(): OhosProjectModel? = cachedModel.get()

    fun getBundleName(fallback: String = "com.example.harmonyapp"): String {
        // Try original project path directly
        val ohosProjectPath = OhosProjectPath.getOhosProjectPath(project)
        if (ohosProjectPath != null) {
            val bundleName = OhosConfigParser.parseBundleNameFromAppJson5(ohosProjectPath)
            if (!bundleName.isNullOrEmpty()) return bundleName
        }
        // Fall back to cached model
        return cachedModel.get()?.outputJsonBundleName?.ifEmpty { fallback } ?: fallback
    }

    fun getAbilityName(fallback: String = "EntryAbility"): String {
        val model = cachedModel.get() ?: return fallback
        val projectPath = model.projectPath
        if (projectPath.isEmpty()) return fallback

        // Prefers a module whose type is "entry", otherwise takes the first module; with no
        // modules it returns fallback.
        val entryModule = model.modules.find { it.moduleType == "entry" } ?: model.modules.firstOrNull()
            ?: return fallback

        // When a module has no explicit path, its directory is assumed to be named after the
        // module and to sit under the project root.
        val modulePath = entryModule.modulePath
            ?: Path.of(projectPath, entryModule.moduleName)
        val abilityName = OhosConfigParser.parseAbilityName(modulePath)
        return abilityName.ifEmpty { fallback }
    }

    fun getSelectProductName(): String {
        val model = cachedModel.get()
        val productName = model?.selectProductName
        // A null or empty product selection both give "default".
        return if (productName.isNullOrEmpty()) "default" else productName
    }

    /**
     * Returns an empty string when there is no model or the field is null.
     */
    fun getModuleBuildDir(): String = cachedModel.get()?.moduleBuildDir ?: ""

    fun getBuildOutputPath(): String = cachedModel.get()?.buildPath ?: ""

    fun getEntryModuleName(): String {
        val model = cachedModel.get() ?: return DEFAULT_ENTRY_MODULE
        val entryModule = model.modules.find { it.moduleType == "entry" }
            ?: model.modules.firstOrNull()
        return entryModule?.moduleName ?: DEFAULT_ENTRY_MODULE
    }
}
