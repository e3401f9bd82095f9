/*
 * Applies the plugin's log silencing when the IDE main frame is created; repeat calls do nothing.
 */
package org.lorvenor.kmp.tools.global

import com.intellij.ide.AppLifecycleListener

/**
 * 在主 Frame 创建时应用日志静默。
 */
class PluginIdeaLogSilencerLifecycleListener : AppLifecycleListener {
    override fun appFrameCreated(commandLineArgs: List<String>) {
        PluginIdeaLogConfiguration.applySilencingIfNeeded()
    }
}
