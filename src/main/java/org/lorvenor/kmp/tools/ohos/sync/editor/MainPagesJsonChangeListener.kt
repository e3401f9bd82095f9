/*
 * Tracks in-memory edits to main_pages.json under the HarmonyOS project for the sync banner.
 */
package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.project.Project

/**
 * PSI change listener for main_pages.json.
 */
class MainPagesJsonChangeListener(project: Project) : BaseConfigFileChangeListener(project) {
    /**
     * Reverting the text to its first snapshot removes the file from the tracked changes.
     */
    override val watchedFileNames: Set<String> = setOf("main_pages.json")
}
