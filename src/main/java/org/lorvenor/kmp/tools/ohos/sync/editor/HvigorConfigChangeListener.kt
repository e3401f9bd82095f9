package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.project.Project

/**
 * PSI change listener for hvigor-config.json5 and hvigorfile.ts.
 */
class HvigorConfigChangeListener(project: Project) : BaseConfigFileChangeListener(project) {
    /**
     * Both names share one listener and one snapshot map, keyed by path.
     */
    override val watchedFileNames: Set<String> = setOf("hvigor-config.json5", "hvigorfile.ts")
}
