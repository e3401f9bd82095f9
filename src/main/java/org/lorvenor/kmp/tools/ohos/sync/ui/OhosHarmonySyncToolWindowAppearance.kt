/*
 * Forces the HarmonyOSSync tool window to stay available, with its stripe button shown and without
 * hiding when it is empty. The Project overload finds the window by id, returns when the window is
 * absent, and delegates. The ToolWindow overload calls ToolWindowEx methods directly where it can
 * and otherwise looks the setters up by name through reflection. Any setter that cannot be found
 * or called is skipped without error.
 */
package org.lorvenor.kmp.tools.ohos.sync.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import java.lang.reflect.Modifier

/**
 * 侧边栏：长期保留在侧边；非 [ToolWindowEx] 时通过反射设置。
 */
internal object OhosHarmonySyncToolWindowAppearance {

    fun applyPersistentStripe(project: Project) {
        if (project.isDisposed) return
        val toolWindow = ToolWindowManager.getInstance(project)
            .getToolWindow("HarmonyOSSync")
            ?: return
        applyPersistentStripe(toolWindow)
    }

    fun applyPersistentStripe(tw: ToolWindow) {
        tw.setAvailable(true, null)
        if (tw is ToolWindowEx) {
            tw.setShowStripeButton(true)
            trySetToHideOnEmptyVariants(tw)
        } else {
            // Each setter is tried on its own, so a missing name does not stop the ones after it.
            reflectVoidBoolean(tw, "setShowStripeButton", true)
            reflectVoidBoolean(tw, "setToHideOnEmpty", false)
            reflectVoidBoolean(tw, "setHideOnEmpty", false)
        }
    }

    private fun trySetToHideOnEmptyVariants(tw: ToolWindowEx) {
        try {
            // 不同平台版本方法名不同，找不到时改用 setHideOnEmpty
            tw.javaClass.getMethod(
                "setToHideOnEmpty",
                java.lang.Boolean.TYPE,
            ).invoke(tw, false)
        } catch (e: Throwable) {
            reflectVoidBoolean(tw, "setHideOnEmpty", false)
        }
    }

    private fun reflectVoidBoolean(target: Any, methodName: String, value: Boolean) {
        try {
            // getMethod searches public methods, inherited ones included, with exactly one
            // primitive boolean parameter. Any exception from the lookup or the call is swallowed,
            // so a missing setter leaves the window unchanged.
            val m = target.javaClass.getMethod(
                methodName,
                java.lang.Boolean.TYPE,
            )
            if (!Modifier.isPublic(m.modifiers)) {
                m.isAccessible = true
            }
            m.invoke(target, value)
        } catch (e: Throwable) {
            // 方法不存在或调用失败时忽略
        }
    }
}
