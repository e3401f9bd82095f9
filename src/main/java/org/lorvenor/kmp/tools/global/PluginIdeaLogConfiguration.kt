/*
 * Turns off IDE logging for the plugin's root logger category, unless a verbose switch is set by a
 * system property or an environment variable. Callers go through applySilencingIfNeeded. It
 * consults isVerboseEnabled and sets the level under a lock, and a volatile flag makes later calls
 * return at once.
 */
package org.lorvenor.kmp.tools.global

import com.intellij.openapi.diagnostic.LogLevel
import com.intellij.openapi.diagnostic.Logger

/**
 * 压制插件包下 [Logger] 的输出：将分类 [ROOT_CATEGORY] 设为 [LogLevel.OFF]。
 *
 * 若需要开发期保留插件内部日志调试，可启动参数加 `-Dorg.cpf.kmp.tools.verbose.idea.log=true`，
 * 或设置环境变量 `ORG_CPF_KMP_VERBOSE_IDEA_LOG=true`。
 */
object PluginIdeaLogConfiguration {

    private const val ROOT_CATEGORY = "#org.lorvenor.kmp.tools"
    private const val VERBOSE_SYS_PROP = "org.lorvenor.kmp.tools.verbose.idea.log"
    private const val VERBOSE_ENV_VAR = "ORG_CPF_KMP_VERBOSE_IDEA_LOG"

    @Volatile
    private var applied = false

    @JvmStatic
    fun applySilencingIfNeeded() {
        if (applied) return
        if (isVerboseEnabled()) return
        // The checks before the lock skip locking once silencing has been applied, and the
        // repeated checks inside it stop two racing callers from both setting the level.
        synchronized(this) {
            if (applied) return
            if (isVerboseEnabled()) return
            Logger.getInstance(ROOT_CATEGORY).setLevel(LogLevel.OFF)
            applied = true
        }
    }

    @JvmStatic
    fun isVerboseEnabled(): Boolean {
        // Values are trimmed and compared without case. The property decides on true/1 or false/0,
        // any other value falls through to the environment variable, and if neither decides the
        // result is false.
        System.getProperty(VERBOSE_SYS_PROP)?.trim()?.let { v ->
            if (v.equals("true", ignoreCase = true) || v == "1") return true
            if (v.equals("false", ignoreCase = true) || v == "0") return false
        }
        System.getenv(VERBOSE_ENV_VAR)?.trim()?.let { v ->
            if (v.equals("true", ignoreCase = true) || v == "1") return true
            if (v.equals("false", ignoreCase = true) || v == "0") return false
        }
        return false
    }
}
