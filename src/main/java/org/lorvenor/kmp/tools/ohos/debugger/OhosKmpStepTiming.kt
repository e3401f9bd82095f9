package org.lorvenor.kmp.tools.ohos.debugger

/**
 * Step / next / step-out stdout breakdown ("[StepTiming]"). Off by default; enable with:
 *
 * - Property: `ohos.kmp.debug.step.timing`
 * - Env: `LLDB_DEBUG_STEP_TIMING`
 *
 * Values: `true` / `false`, or `1` / `0`. The property is checked before the environment.
 */
object OhosKmpStepTiming {
    private const val SYS_PROP = "ohos.kmp.debug.step.timing"
    private const val ENV_VAR = "LLDB_DEBUG_STEP_TIMING"

    fun isEnabled(): Boolean {
        val prop = System.getProperty(SYS_PROP)?.trim()
        // Unrecognized values such as "yes" fall through to the environment rather than deciding
        // either way.
        if (prop.equals("true", ignoreCase = true) || prop == "1") return true
        if (prop.equals("false", ignoreCase = true) || prop == "0") return false

        val env = System.getenv(ENV_VAR)?.trim()
        if (env.equals("true", ignoreCase = true) || env == "1") return true
        if (env.equals("false", ignoreCase = true) || env == "0") return false

        // Off when neither source holds one of the accepted values.
        return false
    }
}
