package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.project.Project

/**
 * PSI change listener for oh-package.json5 and package.json.
 */
class OhPackageJsonChangeListener(project: Project) : BaseConfigFileChangeListener(project) {
    /**
     * Both names share one listener and one snapshot map, keyed by path.
     */
    override val watchedFileNames: Set<String> = setOf("oh-package.json5", "package.json")
}
