/*
 * Project-wizard recipe that writes the common files of a new Kotlin Multiplatform project. It
 * fills a KMPConfigModel and a template data map from the wizard's choices and creates the root
 * folder. It then asks CommonFileGenerator for the files, and renders and saves only those that
 * are GeneratorTemplateFile entries.
 */
package org.lorvenor.kmp.tools.wizard.projectwizard.recipes

import com.android.tools.idea.wizard.template.ModuleTemplateData
import com.android.tools.idea.wizard.template.RecipeExecutor
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.starters.local.GeneratorTemplateFile
import com.intellij.openapi.vfs.LocalFileSystem
import org.lorvenor.kmp.tools.wizard.projectwizard.data.KMPConfigModel
import org.lorvenor.kmp.tools.wizard.projectwizard.kmparch.CommonFileGenerator

/**
 * Writes the new project's common files: each code template is rendered with the package name and
 * the platform flags, and saved under the project's root.
 */
fun RecipeExecutor.kotlinMultiplatformProjectRecipe(
    data: ModuleTemplateData,
    packageName: String,
    isAndroidEnable: Boolean,
    isIosEnable: Boolean,
    isDesktopEnable: Boolean,
    isComposeUiEnable: Boolean,
) {
    val config = KMPConfigModel().also {
        it.packageName = packageName
        it.isAndroidEnable = isAndroidEnable
        it.isIOSEnable = isIosEnable
        it.isIncludeComposeUi = isComposeUiEnable
    }
    val dataModel = mapOf(
        "PACKAGE_NAME" to packageName,
        "IS_ANDROID_ENABLE" to isAndroidEnable,
        "IS_IOS_ENABLE" to isIosEnable,
        "IS_DESKTOP_ENABLE" to isDesktopEnable,
        "IS_COMPOSE_UI_ENABLE" to isComposeUiEnable,
    )
    val rootDir = data.projectTemplateData.rootDir
    createDirectory(rootDir)
    // If the file system cannot find the freshly created root, no file is generated and the recipe
    // returns without an error.
    val root = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(rootDir) ?: return
    // The package becomes a folder path, e.g. com.example.app gives com/example/app; each template
    // is rendered with the same data map and saved relative to rootDir.
    CommonFileGenerator(config, dataModel, root)
        .generate(FileTemplateManager.getDefaultInstance(), packageName.replace('.', '/'))
        .filterIsInstance<GeneratorTemplateFile>()
        .forEach { save(it.template.getText(dataModel), rootDir.resolve(it.relativePath)) }
}
