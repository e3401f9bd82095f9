/*
 * Reads a HarmonyOS project's hvigor sync output.json, its module.json5 files and its app.json5
 * into model objects. parseProject drives most of the work: readOutputJson supplies the
 * "ohos-project" object, SDK versions come from the first PROFILE_OPT product, and each MODULES
 * entry is enriched through parseModuleJson5 before an entry module is chosen for
 * parseAbilityName. Every JSON5 file passes through stripJson5ToJson before Gson parses it.
 * Missing keys become empty strings, empty lists or "EntryAbility", and the public parse methods
 * catch exceptions and return null or a default instead of throwing.
 */
package org.lorvenor.kmp.tools.ohos.sync.parser

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.nio.file.Path
import org.lorvenor.kmp.tools.ohos.sync.model.ApiVersion
import org.lorvenor.kmp.tools.ohos.sync.model.OhosModuleModel
import org.lorvenor.kmp.tools.ohos.sync.model.OhosProjectModel
import org.lorvenor.kmp.tools.ohos.sync.model.OhosTarget

/**
 * HarmonyOS project config parser.
 * Parses output.json from .hvigor/outputs/sync/ and JSON5 module configs.
 */
object OhosConfigParser {

    private val LOG = Logger.getInstance(OhosConfigParser::class.java)

    /**
     * Parse the full HarmonyOS project from the sync output.json file.
     */
    fun parseProject(ohosProjectPath: Path): OhosProjectModel? {
        // When output.json is absent, readOutputJson returns null and every value below falls back
        // to its default, so a model with no modules is still returned.
        return try {
            val outputJson = readOutputJson(ohosProjectPath)
            val ohosProject = outputJson?.getAsJsonObject("ohos-project")

            val bundleName = ohosProject?.getString("BUNDLE_NAME") ?: ""
            // A missing product name becomes "default", while the directory and path fields fall
            // back to empty strings.
            val selectProductName = ohosProject?.getString("SELECT_PRODUCT_NAME") ?: "default"
            val tempDir = ohosProject?.getString("MODULE_BUILD_DIR") ?: ""
            val buildCacheDir = ohosProject?.getString("BUILD_CACHE_DIR") ?: ""
            val buildOutputPath = ohosProject?.getAsJsonObject("BUILD_PATH")?.getString("OUTPUT_PATH") ?: ""

            // SDK versions from PROFILE_OPT
            val profileOpt = ohosProject?.getAsJsonObject("PROFILE_OPT")
            val appProfile = profileOpt?.getAsJsonObject("app")
            val products = profileOpt?.getAsJsonArray("products")
            // Only the first product is consulted; an absent or empty array leaves all three
            // versions at their ApiVersion() defaults.
            val firstProduct = products?.let {
                if (it.size() > 0) it[0].asJsonObject else null
            }

            var apiVersion = ApiVersion()
            var compatibleSdkVersion = ApiVersion()
            var targetSdkVersion = ApiVersion()

            // Parse API versions from the first product
            firstProduct?.let { product ->
                apiVersion = ApiVersion.parse(product.getString("compileSdkVersion"))
                compatibleSdkVersion = ApiVersion.parse(product.getString("compatibleSdkVersion"))
                targetSdkVersion = ApiVersion.parse(product.getString("targetSdkVersion"))
            }

            // Parse modules from MODULES array
            val modulesArray = ohosProject?.getAsJsonArray("MODULES")
            val modules = mutableListOf<OhosModuleModel>()

            modulesArray?.forEach { moduleEl ->
                val moduleObj = moduleEl.asJsonObject
                val moduleName = moduleObj.getString("name")
                val srcPath = moduleObj.getString("srcPath")
                val belongProjectPath = moduleObj.getString("belongProjectPath")

                // Parse module.json5 for this module
                val moduleJson5 = parseModuleJson5(ohosProjectPath.resolve(srcPath.ifEmpty { moduleName }))

                // Parse targets
                val targets = mutableListOf<OhosTarget>()
                val targetsArray = moduleObj.getAsJsonArray("targets")
                targetsArray?.forEach { targetEl ->
                    val targetObj = targetEl.asJsonObject
                    val name = targetObj.getString("name")
                    val applyToProducts = targetObj.getAsJsonArray("applyToProducts")
                    // A target without applyToProducts gets an empty list; each element is read
                    // with asString.
                    val productList = applyToProducts?.map { it.asString } ?: emptyList()
                    targets.add(OhosTarget(name = name, applyToProductList = productList))
                }

                modules.add(
                    OhosModuleModel(
                        moduleName = moduleName,
                        modulePath = if (srcPath.isNotEmpty()) ohosProjectPath.resolve(srcPath) else null,
                        moduleType = moduleJson5?.moduleType ?: "",
                        deviceTypes = moduleJson5?.deviceTypes ?: emptyList(),
                        pagesList = moduleJson5?.pages ?: emptyList(),
                        targetList = targets,
                    )
                )
            }

            // Parse ability name from the entry module's module.json5 (first ability name)
            val entryModule = modules.firstOrNull { it.moduleType == "entry" } ?: modules.firstOrNull()
            // The entry module is the first one whose type is "entry", else the first module at
            // all; a null path is resolved from the module name, the same fallback used when
            // reading module.json5.
            val abilityName = if (entryModule != null) {
                val modulePath = entryModule.modulePath ?: ohosProjectPath.resolve(entryModule.moduleName)
                parseAbilityName(modulePath)
            } else {
                "EntryAbility"
            }

            val model = OhosProjectModel(
                projectPath = ohosProjectPath.toString(),
                outputJsonBundleName = bundleName,
                compileSdkVersion = apiVersion,
                compatibleSdkVersion = compatibleSdkVersion,
                targetSdkVersion = targetSdkVersion,
                modules = modules,
                moduleBuildDir = tempDir,
                buildPath = buildOutputPath,
                buildCacheDir = buildCacheDir,
                selectProductName = selectProductName,
            )

            LOG.info("Parsed project: bundle=$bundleName, modules=${modules.map { it.moduleName }}, ability=$abilityName")
            model
        } catch (e: Exception) {
            // Any exception, such as asJsonObject on a MODULES element that is not an object,
            // discards the partial result and yields null.
            LOG.error("Failed to parse HarmonyOS project at $ohosProjectPath", e)
            null
        }
    }

    /**
     * Parse bundleName from app.json5 (`app.bundleName`).
     * Lighter than full [parseProject].
     */
    fun parseBundleNameFromAppJson5(ohosProjectPath: Path): String? {
        return try {
            // The return inside run exits parseBundleNameFromAppJson5 itself, not only the lambda.
            val file = findAppJson5File(ohosProjectPath) ?: run {
                LOG.debug("app.json5 not found under $ohosProjectPath")
                return null
            }
            val json = parseJson5File(file) ?: return null
            val app = json.getAsJsonObject("app") ?: return null
            val raw = app.get("bundleName")
            // A missing or JSON-null bundleName gives null, surrounding whitespace is trimmed, and
            // a blank name becomes null on the next line; a non-primitive value throws and is
            // caught below.
            val name = raw?.takeUnless { it.isJsonNull }?.asString?.trim()
            name?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            LOG.warn("Failed to parse bundle name from app.json5 at $ohosProjectPath: ${e.message}")
            null
        }
    }

    private fun findAppJson5File(ohosProjectPath: Path): File? {
        val root = ohosProjectPath.toFile()
        // Search order is <project>/app.json5, then AppScope/app.json5, then the first direct
        // subdirectory containing one; listFiles gives no guaranteed order, so with several
        // candidates the winner depends on the file system.
        if (!root.exists() || !root.isDirectory) return null

        ohosProjectPath.resolve("app.json5").toFile().takeIf { it.exists() && it.isFile }?.let { return it }
        ohosProjectPath.resolve("AppScope/app.json5").toFile().takeIf { it.exists() && it.isFile }?.let { return it }

        // Single-level: <project>/*/app.json5
        root.listFiles()?.filter { it.isDirectory }?.forEach { child ->
            val cfg = child.toPath().resolve("app.json5").toFile()
            if (cfg.exists() && cfg.isFile) return cfg
        }
        return null
    }

    /**
     * Parse ability name from the first entry of the module's module.json5 `module.abilities`.
     */
    fun parseAbilityName(modulePath: Path): String {
        return try {
            // src/main/module.json5 is preferred over module.json5 at the module root; when
            // neither exists the default "EntryAbility" is returned.
            val file = modulePath.resolve("src/main/module.json5").toFile()
            if (!file.exists()) {
                // Try legacy location
                val legacyFile = modulePath.resolve("module.json5").toFile()
                if (!legacyFile.exists()) return "EntryAbility"
                return parseAbilityNameFromJson5(legacyFile)
            }
            parseAbilityNameFromJson5(file)
        } catch (e: Exception) {
            LOG.warn("Failed to parse ability name from $modulePath: ${e.message}")
            "EntryAbility"
        }
    }

    private fun parseAbilityNameFromJson5(file: File): String {
        val json = parseJson5File(file) ?: return "EntryAbility"
        val module = json.getAsJsonObject("module") ?: return "EntryAbility"

        // Try abilities[0].name
        val abilities = module.getAsJsonArray("abilities")
        if (abilities != null && abilities.size() > 0) {
            // Only the first ability counts, and a missing or empty name falls back to
            // "EntryAbility".
            return abilities[0].asJsonObject.getString("name").ifEmpty { "EntryAbility" }
        }

        return "EntryAbility"
    }

    /**
     * Parse a single module's JSON5 config.
     */
    fun parseModuleJson5(modulePath: Path): ModuleJson5Info? {
        return try {
            // Same lookup order as parseAbilityName; only exists() is checked, so a directory with
            // that name would be picked and fail to read, ending in null.
            val file = listOf(
                modulePath.resolve("src/main/module.json5").toFile(),
                modulePath.resolve("module.json5").toFile(),
            ).firstOrNull { it.exists() } ?: return null

            val json = parseJson5File(file) ?: return null
            val module = json.getAsJsonObject("module") ?: return null

            // pages is taken as a single string value and wrapped in a one-element list; an absent
            // value yields an empty list.
            val pages = module.get("pages")?.asString ?: ""

            ModuleJson5Info(
                name = module.getString("name"),
                moduleType = module.getString("type"),
                deviceTypes = module.getAsJsonArray("deviceTypes")?.map { it.asString } ?: emptyList(),
                mainElement = module.getString("mainElement"),
                pages = if (pages.isNotEmpty()) listOf(pages) else emptyList(),
                abilities = module.getAsJsonArray("abilities")?.map {
                    // Each ability element must be an object or asJsonObject throws, which makes
                    // the whole result null.
                    it.asJsonObject.getString("name")
                } ?: emptyList(),
            )
        } catch (e: Exception) {
            LOG.warn("Failed to parse module.json5 at $modulePath: ${e.message}")
            null
        }
    }

    // ─── Internal helpers ───

    private fun readOutputJson(ohosProjectPath: Path): JsonObject? {
        // The sync output always lives at .hvigor/outputs/sync/output.json relative to the project
        // root.
        val file = ohosProjectPath.resolve(".hvigor/outputs/sync/output.json").toFile()
        if (!file.exists()) {
            LOG.info("output.json not found at ${file.absolutePath}")
            return null
        }
        return try {
            val content = file.readText()
            // A top-level value that is not an object throws on asJsonObject and is caught,
            // returning null.
            JsonParser.parseString(content).asJsonObject
        } catch (e: Exception) {
            LOG.warn("Failed to parse output.json: ${e.message}")
            null
        }
    }

    /**
     * Parse a JSON5 file. Simple approach: strip comments and trailing commas, then parse as JSON.
     * This handles the common JSON5 features: line and block comments, trailing commas, single-quoted strings.
     */
    private fun parseJson5File(file: File): JsonObject? {
        return try {
            val raw = file.readText()
            val cleaned = stripJson5ToJson(raw)
            // Comments and single quotes must be removed before this call because Gson's strict
            // JSON input does not accept them.
            JsonParser.parseString(cleaned).asJsonObject
        } catch (e: Exception) {
            LOG.warn("Failed to parse JSON5 file ${file.name}: ${e.message}")
            null
        }
    }

    /**
     * Convert JSON5 to JSON by handling:
     * - Single-line comments //
     * - Multi-line comments /* */
     * - Trailing commas before } or ]
     * - Single-quoted strings -> double quotes
     */
    internal fun stripJson5ToJson(input: String): String {
        val result = StringBuilder(input.length)
        var i = 0
        var inString = false
        var stringChar = ' '

        while (i < input.length) {
            val ch = input[i]

            // Handle string literals
            if (inString) {
                // A backslash is copied together with the next character, so an escaped quote
                // never ends the string; the extra index step plus i++ below skip both characters.
                if (ch == '\\' && i + 1 < input.length) {
                    result.append(ch)
                    result.append(input[++i])
                } else if (ch == stringChar) {
                    // Closing quote is always written as a double quote
                    result.append('"')
                    inString = false
                } else {
                    result.append(ch)
                }
                i++
                continue
            }

            if (ch == '"' || ch == '\'') {
                inString = true
                stringChar = ch
                // Normalize single quotes to double quotes
                result.append(if (ch == '\'') '"' else ch)
                i++
                continue
            }

            // Single-line comment
            if (ch == '/' && i + 1 < input.length && input[i + 1] == '/') {
                // The scan stops on the newline without consuming it, so the next iteration
                // appends it and line structure is kept.
                while (i < input.length && input[i] != '\n') i++
                continue
            }

            // Multi-line comment
            if (ch == '/' && i + 1 < input.length && input[i + 1] == '*') {
                i += 2
                // For an unterminated block comment the loop halts at the last character and the
                // jump of two moves past the end, dropping the rest of the input.
                while (i + 1 < input.length && !(input[i] == '*' && input[i + 1] == '/')) i++
                i += 2 // skip */
                continue
            }

            result.append(ch)
            i++
        }

        // Remove trailing commas before } or ]
        return result.toString()
            .replace(Regex(",\\s*}"), "}")
            .replace(Regex(",\\s*]"), "]")
    }

    private fun JsonObject.getString(key: String): String {
        // Missing keys and JSON null both become ""; an object or array value makes asString
        // throw, which the calling method's catch turns into its fallback.
        return get(key)?.let { if (it.isJsonNull) "" else it.asString } ?: ""
    }
}

/**
 * Info extracted from a module.json5 file.
 */
data class ModuleJson5Info(
    val name: String,
    val moduleType: String,
    val deviceTypes: List<String>,
    val mainElement: String,
    val pages: List<String>,
    val abilities: List<String>,
)
