/*
 * Holds shared keys, tool-window IDs and the hilog text cap. getProjectDir returns an empty string
 * when no project is set or no path resolves.
 */
package org.lorvenor.kmp.tools.ohos.log.global

import com.intellij.openapi.util.Key
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath

object Constant {

    val CONTENT_ID_KEY: Key<String> = Key.create("plugin_content_id_key")

    const val WINDOW_LOG_ID = "Log"
    const val HI_LOG_ID = "plugin_hilog"
    const val FAULT_LOG_ID = "plugin_faultlog"
    const val maxHiLogSize = 1000000

    fun getProjectDir(): String {
        return GlobalData.project?.let { OhosProjectPath.getOhosProjectPath(it)?.toString() } ?: ""
    }

}
