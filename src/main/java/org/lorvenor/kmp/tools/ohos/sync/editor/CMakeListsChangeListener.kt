/*
 * Marks edited CMakeLists.txt files in the HarmonyOS project as needing sync.
 */
package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.project.Project

/**
 * PSI change listener for CMakeLists.txt.
 */
class CMakeListsChangeListener(project: Project) : BaseConfigFileChangeListener(project) {
    /**
     * Exact name only, so other CMake files such as *.cmake includes are not watched.
     */
    override val watchedFileNames: Set<String> = setOf("CMakeLists.txt")
}
