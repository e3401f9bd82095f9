package org.lorvenor.kmp.tools.ohos.debugger

/**
 * Optional **Variables tree** perf traces. Off by default — enable when investigating
 * expand / children latency:
 *
 * - JVM system property: `ohos.kmp.debug.variables.perf` = `true` / `false` / `1` / `0`
 * - Environment: `OHOS_KMP_DEBUG_VARIABLES_PERF` = same values (the property is checked first)
 */
object OhosKmpVariablesPerf {
    private const val SYS_PROP = "ohos.kmp.debug.variables.perf"
    private const val ENV_VAR = "OHOS_KMP_DEBUG_VARIABLES_PERF"

    fun isEnabled(): Boolean {
        val prop = System.getProperty(SYS_PROP)?.trim()
        // The property wins when it holds an accepted value; any other value defers to the
        // environment.
        if (prop.equals("true", ignoreCase = true) || prop == "1") return true
        if (prop.equals("false", ignoreCase = true) || prop == "0") return false
        val env = System.getenv(ENV_VAR)?.trim()
        if (env.equals("true", ignoreCase = true) || env == "1") return true
        if (env.equals("false", ignoreCase = true) || env == "0") return false
        // Off unless one of the sources explicitly enables it.
        return false
    }
}
