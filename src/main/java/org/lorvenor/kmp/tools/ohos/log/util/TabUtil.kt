/*
 * Adds the HiLog and fault-log tabs to a tool window and stops either from being added twice. Each
 * add method first asks existTab about its tag string. If the tag is not found, it builds the tab
 * content from its generator, tags it under Constant.CONTENT_ID_KEY and appends it. existTab finds
 * a tab by reading that same tag back.
 */
package org.lorvenor.kmp.tools.ohos.log.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.ContentFactory
import org.lorvenor.kmp.tools.ohos.MyBundle
import org.lorvenor.kmp.tools.ohos.log.base.checker.OptionChecker
import org.lorvenor.kmp.tools.ohos.log.faultlog.FaultLogTabGenerator
import org.lorvenor.kmp.tools.ohos.log.global.Constant
import org.lorvenor.kmp.tools.ohos.log.hilog.HiLogTabGenerator

object TabUtil {


    /**
     * 增加日志的tab链接
     */
    fun addLogTab(project: Project, toolWindow: ToolWindow) {
        // Tabs are appended in this order, so when neither tab exists yet, HiLog ends up before
        // the fault-log tab.
        addHiLogTab(project, toolWindow)
        addFaultLogTab(project, toolWindow)
        // This runs on every call, even when both tabs already existed and nothing was added.
        OptionChecker.start()
    }

    /**
     * 增加hilog日志的tab链接
     */
    fun addHiLogTab(project: Project, toolWindow: ToolWindow) {
        // The tag checked here must equal the one stored below, or repeated calls would add
        // duplicate tabs.
        if (existTab(toolWindow, "plugin_hilog")) {
            return
        }
        val instance = ContentFactory.getInstance()
        //创建内容
        val component = HiLogTabGenerator.generate(project)
        val hiLogTab = instance.createContent(
            component,
            MyBundle.message("hilogTab", ""),
            false
        )
        //给这个Tab增加tag
        hiLogTab.putUserData(Constant.CONTENT_ID_KEY, "plugin_hilog")
        //添加到工具窗口
        toolWindow.contentManager.addContent(hiLogTab, toolWindow.contentManager.contentCount)
    }

    /**
     * 增加faultLog日志的tab链接
     */
    fun addFaultLogTab(project: Project, toolWindow: ToolWindow) {
        if (existTab(toolWindow, "plugin_faultlog")) {
            return
        }
        val instance = ContentFactory.getInstance()
        //创建内容
        val component = FaultLogTabGenerator.generate(project)
        val faultLogTab = instance.createContent(
            component,
            MyBundle.message("faultlogTab", ""),
            false
        )
        faultLogTab.putUserData(Constant.CONTENT_ID_KEY, "plugin_faultlog")
        toolWindow.contentManager.addContent(faultLogTab, toolWindow.contentManager.contentCount)

    }

    /**
     * 判断tab是否存在
     */
    fun existTab(toolWindow: ToolWindow, key: String): Boolean {
        toolWindow.contentManager.contents.forEach {
            //通过key 获取这个值  从这个值 判断是否tag存在。如果有  就返回true
            val str = it.getUserData(Constant.CONTENT_ID_KEY)
            // Contents that carry no tag return null here and never match the key.
            if (str == key) {
                return true
            }
        }
        return false
    }

}
