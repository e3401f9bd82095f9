/*
 * Defines the contract for wizard file generators: each holds the wizard model and turns a
 * template manager and package name into assets.
 */
package org.lorvenor.kmp.tools.wizard.projectwizard.kmparch

import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.starters.local.GeneratorAsset
import org.lorvenor.kmp.tools.wizard.projectwizard.data.KMPConfigModel

abstract class FileGenerator(protected val params: KMPConfigModel) {
    abstract fun generate(ftManager: FileTemplateManager, packageName: String): List<GeneratorAsset>
}
