package org.lorvenor.kmp.tools.ohos.debugger

/**
 * Hilog console mirror toggle. On by default; the system property [SYS_PROP] (when non-blank),
 * otherwise the environment variable [ENV_VAR], turns it off with `false`, `0`, `no` or `off`.
 */
object OhosKmpDebugConsoleHilogMirror {
    /** Compile-time switch; when `false`, [isEnabled] always returns `false`. */
    const val COMPILE_TIME_ENABLED: Boolean = true

    private const val SYS_PROP = "ohos.kmp.debug.console.hilog.mirror"
    private const val ENV_VAR = "OHOS_KMP_DEBUG_CONSOLE_HILOG_MIRROR"

    /** True when env/sysprop do not explicitly turn the mirror off. */
    fun isEnabled(): Boolean {
        if (!COMPILE_TIME_ENABLED) return false
        val prop = System.getProperty(SYS_PROP)?.trim()
        // A non-blank property decides alone, and the environment is read only when the property
        // is absent or blank. Unrecognized values such as "yes" keep the mirror on.
        if (!prop.isNullOrEmpty()) return !isExplicitOff(prop)
        val env = System.getenv(ENV_VAR)?.trim()
        if (!env.isNullOrEmpty()) return !isExplicitOff(env)
        return true
    }

    /**
     * Only these four values turn it off; the words are compared case-insensitively.
     */
    private fun isExplicitOff(v: String): Boolean {
        val t = v.trim()
        return t.equals("false", ignoreCase = true) ||
            t == "0" ||
            t.equals("no", ignoreCase = true) ||
            t.equals("off", ignoreCase = true)
    }
}
