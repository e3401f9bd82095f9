/*
 * Applies the log silencing again when a project opens, through the same entry point, which
 * returns early once the level has been set.
 */
package org.lorvenor.kmp.tools.global

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * 项目加载时确保日志静默已生效（与 [PluginIdeaLogSilencerLifecycleListener] 共用同一入口）。
 */
class PluginIdeaLogSilencerStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        PluginIdeaLogConfiguration.applySilencingIfNeeded()
    }
}
