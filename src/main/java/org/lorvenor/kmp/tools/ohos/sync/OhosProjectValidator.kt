package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

/**
 * Validator for HarmonyOS project structure.
 */
object OhosProjectValidator {

    private val LOG = Logger.getInstance(OhosProjectValidator::class.java)

    /**
     * Result of project validation.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val missingFiles: List<String> = emptyList()
    ) {
        /**
         * Returns a formatted string of missing files for display to the user.
         */
        fun getMissingFilesMessage(): String {
            // Empty when nothing is missing. Otherwise one "- " line per entry, e.g. "-
            // build-profile.json5\n- hvigorfile.ts".
            if (missingFiles.isEmpty()) return ""
            return missingFiles.joinToString("\n") { "- $it" }
        }
    }

    /**
     * Checks if a given path represents a valid HarmonyOS project.
     *
     * A valid HarmonyOS project must have:
     * - build-profile.json5
     * - oh-package.json5 (or oh-package.json)
     * - hvigorfile.ts
     * - hvigor/ directory (or hvigor-config.json5)
     * - AppScope/app.json5
     *
     * @param path The path to check
     * @return true if the path appears to be a valid HarmonyOS project, false otherwise
     */
    fun isValidHarmonyOsProject(path: Path): Boolean {
        return validateProject(path).isValid
    }

    /**
     * Validates a HarmonyOS project structure and returns details about missing files.
     *
     * @param path The path to validate
     * @return ValidationResult containing validation status and any missing files
     */
    fun validateProject(path: Path): ValidationResult {
        // Any I/O or security error becomes an invalid result carrying the error text, so callers
        // never see an exception.
        return try {
            // Check if the directory exists
            if (!Files.exists(path)) {
                // missingFiles may hold a human-readable reason instead of file names. This
                // applies here, for a non-directory path, and for a validation error.
                return ValidationResult(
                    isValid = false,
                    missingFiles = listOf("Project directory does not exist: $path")
                )
            }

            if (!Files.isDirectory(path)) {
                return ValidationResult(
                    isValid = false,
                    missingFiles = listOf("Path is not a directory: $path")
                )
            }

            // All checks run, so every missing item is reported at once rather than only the
            // first.
            val missingFiles = mutableListOf<String>()

            // Check for required files
            if (!Files.exists(path.resolve("build-profile.json5"))) {
                missingFiles.add("build-profile.json5")
            }

            // Either file name is accepted. The .json5 form is checked first.
            val hasOhPackage = Files.exists(path.resolve("oh-package.json5")) ||
                              Files.exists(path.resolve("oh-package.json"))
            if (!hasOhPackage) {
                missingFiles.add("oh-package.json5 (or oh-package.json)")
            }

            if (!Files.exists(path.resolve("hvigorfile.ts"))) {
                missingFiles.add("hvigorfile.ts")
            }

            // Files.exists accepts any entry named hvigor, whether a file or a directory.
            val hasHvigorConfig = Files.exists(path.resolve("hvigor")) ||
                                 Files.exists(path.resolve("hvigor-config.json5"))
            if (!hasHvigorConfig) {
                missingFiles.add("hvigor/ directory (or hvigor-config.json5)")
            }

            if (!Files.exists(path.resolve("AppScope/app.json5"))) {
                missingFiles.add("AppScope/app.json5")
            }

            if (missingFiles.isNotEmpty()) {
                LOG.info("Invalid HarmonyOS project at $path. Missing files:\n${missingFiles.joinToString("\n")}")
            }

            // Valid exactly when no required entry is missing.
            ValidationResult(
                isValid = missingFiles.isEmpty(),
                missingFiles = missingFiles
            )
        } catch (e: Exception) {
            LOG.warn("Error validating HarmonyOS project path: $path", e)
            ValidationResult(
                isValid = false,
                missingFiles = listOf("Validation error: ${e.message}")
            )
        }
    }
}
