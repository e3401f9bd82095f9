/*
 * Turns PSI tree edits into a single notifyStateChanged hook for subclasses. The six after-change
 * callbacks all forward their event to that hook, and the before-change callbacks do nothing. The
 * class also gives subclasses two filters, one on the file path and one on the file name, for
 * deciding whether an event concerns a file they watch.
 */
package org.lorvenor.kmp.tools.ohos.sync.listeners

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiTreeChangeEvent
import com.intellij.psi.PsiTreeChangeListener

/**
 * PSI 树变化监听器基类 - 监听文件内容变化（不包括文件保存）
 * 
 * 职责：
 * 1. 监听 PSI 树的增删改事件
 * 2. 将变化事件交给子类的 notifyStateChanged 处理
 */
abstract class BaseFileChangeListener(protected val project: Project) : PsiTreeChangeListener {
    companion object {
        private val LOG = Logger.getInstance(BaseFileChangeListener::class.java)
    }
    
    /**
     * 子类实现：当监听的文件发生变化时的处理逻辑
     * 每次调用都表示内容有更新
     */
    protected abstract fun notifyStateChanged(event: PsiTreeChangeEvent)
    
    /**
     * The before-change callbacks stay empty, so subclasses hear about an edit only after it has
     * been applied to the tree.
     */
    override fun beforeChildAddition(event: PsiTreeChangeEvent) {}
    
    override fun beforeChildRemoval(event: PsiTreeChangeEvent) {}
    
    override fun beforeChildReplacement(event: PsiTreeChangeEvent) {}
    
    override fun beforeChildMovement(event: PsiTreeChangeEvent) {}
    
    override fun beforeChildrenChange(event: PsiTreeChangeEvent) {}
    
    override fun beforePropertyChange(event: PsiTreeChangeEvent) {}
    
    /**
     * 监听 PSI 树的子节点添加事件
     */
    override fun childAdded(event: PsiTreeChangeEvent) {
        notifyStateChanged(event)
    }
    
    /**
     * 监听 PSI 树的子节点删除事件
     */
    override fun childRemoved(event: PsiTreeChangeEvent) {
        notifyStateChanged(event)
    }
    
    /**
     * 监听 PSI 树的子节点替换事件
     */
    override fun childReplaced(event: PsiTreeChangeEvent) {
        notifyStateChanged(event)
    }
    
    /**
     * 监听 PSI 树的子节点变化事件
     */
    override fun childrenChanged(event: PsiTreeChangeEvent) {
        notifyStateChanged(event)
    }
    
    /**
     * 监听 PSI 树的子节点移动事件
     */
    override fun childMoved(event: PsiTreeChangeEvent) {
        notifyStateChanged(event)
    }
    
    /**
     * 监听 PSI 树的属性变化事件
     */
    override fun propertyChanged(event: PsiTreeChangeEvent) {
        notifyStateChanged(event)
    }
    
    // ==================== 工具方法 ====================
    
    /**
     * 检查给定的虚拟文件是否在项目目录下
     */
    protected fun isFileUnderModule(virtualFile: VirtualFile, project: Project): Boolean {
        // A project with no base path yields false. The trailing slash keeps a sibling directory
        // with the same prefix from matching: with base /work/app, the file /work/app2/a.json is
        // rejected. The base directory's own path is also rejected.
        val projectPath = project.basePath ?: return false
        return virtualFile.path.startsWith("$projectPath/")
    }
    
    /**
     * 检查文件是否为 .json5 / .json 或 local.properties
     */
    protected fun isAvailableFileName(psiFile: PsiFile, name: String): Boolean {
        // A PsiFile with no backing virtual file yields false. Only the file name's suffix is
        // checked, so a.json and b.json5 pass, while local.properties must match exactly.
        val filePath = psiFile.virtualFile?.name ?: return false
        return filePath.endsWith(".json5") || filePath.endsWith(".json") || filePath == "local.properties"
    }
}
