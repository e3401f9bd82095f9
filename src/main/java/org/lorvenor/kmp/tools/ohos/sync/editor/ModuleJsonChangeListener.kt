package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.project.Project

/**
 * PSI change listener for module.json5 and config.json.
 */
class ModuleJsonChangeListener(project: Project) : BaseConfigFileChangeListener(project) {
    /**
     * Both names share one listener and one snapshot map, keyed by path.
     */
    override val watchedFileNames: Set<String> = setOf("module.json5", "config.json")
}
