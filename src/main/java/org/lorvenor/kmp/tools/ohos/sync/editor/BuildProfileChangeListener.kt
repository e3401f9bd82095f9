/*
 * Sends build-profile.json5 edits in the HarmonyOS project to ConfigChangeTracker so a sync banner
 * appears.
 */
package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.project.Project

/**
 * PSI change listener for build-profile.json5.
 */
class BuildProfileChangeListener(project: Project) : BaseConfigFileChangeListener(project) {
    /**
     * Matches by name only; the project location is checked separately.
     */
    override val watchedFileNames: Set<String> = setOf("build-profile.json5")
}
