package org.lorvenor.kmp.tools.ohos.sync.validation

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path

/**
 * Validates the integrity of an HarmonyOS project directory by checking for
 * required files and correct JSON5 structure of config files.
 */
class OhosProjectValidator {

    companion object {
        private const val BUILD_PROFILE_FILE = "build-profile.json5"
        private const val OH_PACKAGE_FILE = "oh-package.json5"
        private const val HVIGOR_FILE = "hvigorfile.ts"
        private const val HVIGOR_DIR = "hvigor"
        private const val HVIGOR_CONFIG_FILE = "hvigor-config.json5"
        private const val APP_JSON5_FILE = "AppScope/app.json5"
    }

    /**
     * Result of HarmonyOS project validation.
     *
     * @property isValid Whether the project passed validation.
     * @property errors List of validation error messages.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val errors: List<String> = emptyList()
    ) {
        /**
         * One error per line. It is an empty string when there are no errors.
         */
        val errorMessage: String
            get() = errors.joinToString("\n")
    }

    /**
     * Validates the HarmonyOS project structure and basic config correctness.
     *
     * @param projectPath Root of the HarmonyOS project.
     * @return ValidationResult indicating whether the project is valid.
     */
    fun validate(projectPath: Path): ValidationResult {
        // Every check appends to this list instead of returning, so the result reports all
        // problems at once.
        val errors = mutableListOf<String>()

        // Stop here, because every later check resolves paths under this directory.
        if (!Files.exists(projectPath) || !Files.isDirectory(projectPath)) {
            errors.add("HarmonyOS project directory does not exist: $projectPath")
            return ValidationResult(isValid = false, errors = errors)
        }

        // Check required files exist
        val buildProfile = projectPath.resolve(BUILD_PROFILE_FILE)
        if (!Files.exists(buildProfile)) {
            errors.add("Missing required file: $BUILD_PROFILE_FILE")
        } else {
            validateBuildProfile(buildProfile, errors)
        }

        val ohPackage = projectPath.resolve(OH_PACKAGE_FILE)
        if (!Files.exists(ohPackage)) {
            errors.add("Missing required file: $OH_PACKAGE_FILE")
        } else {
            validateOhPackage(ohPackage, errors)
        }

        if (!Files.exists(projectPath.resolve(HVIGOR_FILE))) {
            errors.add("Missing required file: $HVIGOR_FILE")
        }

        // hvigor directory or hvigor-config.json5
        if (!Files.exists(projectPath.resolve(HVIGOR_DIR)) &&
            !Files.exists(projectPath.resolve(HVIGOR_CONFIG_FILE))
        ) {
            errors.add("Missing required: $HVIGOR_DIR/ directory or $HVIGOR_CONFIG_FILE")
        }

        if (!Files.exists(projectPath.resolve(APP_JSON5_FILE))) {
            errors.add("Missing required file: $APP_JSON5_FILE")
        }

        // Valid only when no check added an error.
        return ValidationResult(isValid = errors.isEmpty(), errors = errors)
    }

    private fun validateBuildProfile(filePath: Path, errors: MutableList<String>) {
        try {
            val content = Files.readString(filePath)
            val cleanedContent = cleanJson5(content)
            // A top-level value that is not an object throws here and is reported as an invalid
            // format by the catch below.
            val json = JsonParser.parseString(cleanedContent).asJsonObject

            // Check app section
            if (!json.has("app")) {
                errors.add("$BUILD_PROFILE_FILE: missing 'app' section")
                // Without an 'app' object the 'modules' check is skipped too, so a file missing
                // both reports only this error.
                return
            }

            // If 'app' is present but not an object, this throws and lands in the catch as an
            // invalid format error.
            val app = json.getAsJsonObject("app")

            // Check products array
            if (!app.has("products") || !app.get("products").isJsonArray) {
                errors.add("$BUILD_PROFILE_FILE: missing 'app.products' array")
            } else {
                val products = app.getAsJsonArray("products")
                if (products.size() == 0) {
                    errors.add("$BUILD_PROFILE_FILE: 'app.products' array is empty")
                } else {
                    // Only the first product is checked. A non-object element throws and is
                    // reported as an invalid format.
                    val product = products[0].asJsonObject
                    val hasTarget = product.has("targetSdkVersion")
                    val hasCompatible = product.has("compatibleSdkVersion")
                    // One of the two SDK version keys is enough.
                    if (!hasTarget && !hasCompatible) {
                        errors.add(
                            "$BUILD_PROFILE_FILE: missing SDK version on first " +
                                    "product (need 'targetSdkVersion' and/or 'compatibleSdkVersion')"
                        )
                    }
                }
            }

            // Check modules
            if (!json.has("modules") || !json.get("modules").isJsonArray) {
                errors.add("$BUILD_PROFILE_FILE: missing 'modules' array")
            } else {
                val modules = json.getAsJsonArray("modules")
                if (modules.size() == 0) {
                    errors.add("$BUILD_PROFILE_FILE: 'modules' array is empty, at least one module is required")
                }
            }
        } catch (e: Exception) {
            errors.add("$BUILD_PROFILE_FILE: invalid JSON5 format - ${e.message}")
        }
    }

    private fun validateOhPackage(filePath: Path, errors: MutableList<String>) {
        try {
            val content = Files.readString(filePath)
            val cleanedContent = cleanJson5(content)
            val json = JsonParser.parseString(cleanedContent).asJsonObject

            if (!json.has("modelVersion")) {
                errors.add("$OH_PACKAGE_FILE: missing 'modelVersion' field")
            }
        } catch (e: Exception) {
            errors.add("$OH_PACKAGE_FILE: invalid JSON5 format - ${e.message}")
        }
    }

    /**
     * Strips JSON5 extensions (comments and trailing commas) to make
     * the content parseable by a standard JSON library.
     */
    private fun cleanJson5(content: String): String {
        var cleaned = content

        // Remove single-line comments (// ...) and multi-line comments (/* ... */) in one pass;
        // quoted strings such as "https://..." are kept
        cleaned = cleaned.replace(Regex("(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')|//[^\\r\\n]*|/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL)) { it.groupValues[1] }

        // Remove multi-line comments (/* ... */)
        cleaned = cleaned.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), "")

        // Remove trailing commas before } or ]
        cleaned = cleaned.replace(Regex(",\\s*([}\\]])"), "$1")

        return cleaned
    }
}
