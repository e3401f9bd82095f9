/*
 * Lists the shared Gradle build files and common Compose source files of a new Kotlin
 * Multiplatform project as generator assets. Each asset pairs a relative output path with a code
 * template fetched by name from the given FileTemplateManager. The package name is spliced into
 * the source and test paths. The list is only returned here; nothing is written to disk by this
 * code.
 */
package org.lorvenor.kmp.tools.wizard.projectwizard.kmparch

import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.starters.local.GeneratorAsset
import com.intellij.ide.starters.local.GeneratorTemplateFile
import com.intellij.openapi.vfs.VirtualFile
import org.lorvenor.kmp.tools.wizard.projectwizard.data.KMPConfigModel

class CommonFileGenerator(
    params: KMPConfigModel,
    private val dataModel: Map<String, Any>,
    private val virtualFile: VirtualFile
) : FileGenerator(params) {

    /**
     * packageName goes into the paths as given, so "com.example" yields
     * composeApp/src/commonMain/kotlin/com.example/App.kt; no dots are turned into slashes here.
     * Each template is looked up while the list is built.
     */
    override fun generate(ftManager: FileTemplateManager, packageName: String): List<GeneratorAsset> {
        return buildList {
            // Eleven entries: five root Gradle files, then composeApp's build script, common
            // sources, a drawable resource and a common test; their order here is the order of the
            // returned list.
            val files = arrayOf(
                GeneratorTemplateFile(
                    "build.gradle.kts",
                    ftManager.getCodeTemplate("project_build.gradle.kts")
                ),
                GeneratorTemplateFile(
                    "settings.gradle.kts",
                    ftManager.getCodeTemplate("settings.gradle.kts")
                ),
                GeneratorTemplateFile(
                    "gradle.properties",
                    ftManager.getCodeTemplate("gradle.properties")
                ),
                GeneratorTemplateFile(
                    "gradle/wrapper/gradle-wrapper.properties",
                    ftManager.getCodeTemplate("gradle_wrapper.properties")
                ),
                GeneratorTemplateFile(
                    "gradle/libs.versions.toml",
                    ftManager.getCodeTemplate("libs.versions.toml")
                ),

                GeneratorTemplateFile(
                    "composeApp/src/commonMain/kotlin/${packageName}/App.kt",
                    ftManager.getCodeTemplate("common_app.kt")
                ),
                GeneratorTemplateFile(
                    "composeApp/src/commonMain/composeResources/drawable/compose-multiplatform.xml",
                    ftManager.getCodeTemplate("compose_multiplatform.xml")
                ),

                GeneratorTemplateFile(
                    "composeApp/build.gradle.kts",
                    ftManager.getCodeTemplate("compose.gradle.kts")
                ),

                GeneratorTemplateFile(
                    "composeApp/src/commonTest/kotlin/${packageName}/ComposeAppCommonTest.kt",
                    ftManager.getCodeTemplate("ComposeAppCommonTest.kt")
                ),

                GeneratorTemplateFile(
                    "composeApp/src/commonMain/kotlin/${packageName}/Greeting.kt",
                    ftManager.getCodeTemplate("Greeting.kt")
                ),
                GeneratorTemplateFile(
                    "composeApp/src/commonMain/kotlin/${packageName}/Platform.kt",
                    ftManager.getCodeTemplate("Platform.kt")
                ),
            )
            // The same list comes back whatever platform flags are set.
            addAll(files)
        }
    }

}
