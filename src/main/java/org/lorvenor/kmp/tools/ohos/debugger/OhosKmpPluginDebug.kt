package org.lorvenor.kmp.tools.ohos.debugger

/**
 * Debug-console and stdout plugin traces. Off by default; turn on only when deep diagnosing.
 *
 * Enable with **JVM system property** or **environment variable** (accepted values are `true`/`false` only):
 *
 * - Property: `ohos.kmp.plugin.debug`
 * - Env: `OHOS_KMP_PLUGIN_DEBUG`
 */
object OhosKmpPluginDebug {
    private const val SYS_PROP = "ohos.kmp.plugin.debug"
    private const val ENV_VAR = "OHOS_KMP_PLUGIN_DEBUG"

    fun isEnabled(): Boolean {
        val prop = System.getProperty(SYS_PROP)?.trim()
        // Only true or false count. Any other property value, including "1", falls through to the
        // environment instead of disabling.
        if (prop.equals("true", ignoreCase = true)) return true
        if (prop.equals("false", ignoreCase = true)) return false

        val env = System.getenv(ENV_VAR)?.trim()
        if (env.equals("true", ignoreCase = true)) return true
        if (env.equals("false", ignoreCase = true)) return false

        // Neither source gave true or false, so traces stay off.
        return false
    }
}
