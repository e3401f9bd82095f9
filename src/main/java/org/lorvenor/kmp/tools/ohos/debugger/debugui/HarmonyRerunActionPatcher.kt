/*
 * Startup activity whose only work is to call PatcherState.schedulePatch() for each project that
 * opens.
 */
package org.lorvenor.kmp.tools.ohos.debugger.debugui

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * 项目启动时调度 [PatcherState] 的补丁。
 */
class HarmonyRerunActionPatcher : ProjectActivity {
    override suspend fun execute(project: Project) {
        PatcherState.schedulePatch()
    }
}
