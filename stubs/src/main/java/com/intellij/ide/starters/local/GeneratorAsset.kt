// Stands in for the IntelliJ Platform's starter generator assets.
package com.intellij.ide.starters.local

import com.intellij.ide.fileTemplates.FileTemplate

sealed class GeneratorAsset {
    abstract val relativePath: String
}

data class GeneratorTemplateFile(override val relativePath: String, val template: FileTemplate) : GeneratorAsset()
