/*
 * Replaces the global "Rerun" action one time with a HarmonyAttachAwareRerunWrapper around the
 * original action. A compare-and-set flag lets only the first schedulePatch call schedule work.
 * Later calls do nothing, even if that first patch failed or found no action. The patch runs later
 * on the UI thread, and any Throwable is logged instead of propagated.
 */
package org.lorvenor.kmp.tools.ohos.debugger.debugui

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Package-private state holder + single-shot scheduler for [HarmonyRerunActionPatcher].
 */
internal object PatcherState {

    /**
     * Logs under the HarmonyRerunActionPatcher category, not under this object.
     */
    private val LOG = Logger.getInstance(HarmonyRerunActionPatcher::class.java)
    private val done = AtomicBoolean(false)

    fun schedulePatch() {
        if (!done.compareAndSet(false, true)) return
        ApplicationManager.getApplication().invokeLater {
            try {
                patchRerunAction()
            } catch (t: Throwable) {
                LOG.warn("HarmonyRerunActionPatcher: failed to wrap Rerun action", t)
            }
        }
    }

    private fun patchRerunAction() {
        val am = ActionManager.getInstance()
        val id = "Rerun"
        val original = am.getAction(id)
        if (original == null) {
            LOG.warn("HarmonyRerunActionPatcher: no action registered for id=$id")
            return
        }
        // Prevents wrapping a wrapper if the action was already replaced.
        if (original is HarmonyAttachAwareRerunWrapper) return // already patched
        // The id is unregistered first so it can be registered again with the wrapper.
        am.unregisterAction(id)
        am.registerAction(id, HarmonyAttachAwareRerunWrapper(original))
    }
}
