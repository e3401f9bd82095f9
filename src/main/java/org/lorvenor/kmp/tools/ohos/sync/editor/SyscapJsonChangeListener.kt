package org.lorvenor.kmp.tools.ohos.sync.editor

import com.intellij.openapi.project.Project

/**
 * SyscapJson (syscap.json) 文件变化监听器
 * 
 * 继承自 BaseConfigFileChangeListener，使用通用的配置文件监听实现。
 */
class SyscapJsonChangeListener(project: Project) : BaseConfigFileChangeListener(project) {
    
    /**
     * 监听的文件名集合 - 仅包含 "syscap.json"
     */
    override val watchedFileNames: Set<String> = setOf("syscap.json")
}
