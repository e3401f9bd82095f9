/*
 * When a non-default project opens, this initialises the modification listener, starts the ets
 * language server in the background, and then refreshes that project's symbol index.
 */
package org.lorvenor.kmp.tools.language.cross.listener

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import org.lorvenor.kmp.tools.language.lsp.config.EtsLspProjectService
import org.lorvenor.kmp.tools.language.lsp.listener.ModifyListener

class FileListenerStartupActivity : ProjectActivity {

    override suspend fun execute(project: Project) {
        if (project.isDefault) return // 默认项目不需要
        ModifyListener.ensureInitialized()
        // 项目打开时启动一次ets-lsp-server
        EtsLspProjectService.getInstance(project).startInBackground()
        // 主动刷新一次符号索引
        ModifyListener.refreshProject(project)
    }
}
