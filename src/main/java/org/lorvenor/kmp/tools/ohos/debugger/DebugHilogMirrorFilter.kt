/*
 * Decides which HiLog lines are copied to the IDE debug console. The scope and an optional extra
 * pattern are read from the supplied environment map on every allow call. Lines pass through a
 * fixed order of tests: pipeline marker, extra regex, LLDB, domain/tag and Kotlin/Native patterns.
 * After those, an optional rule admits info/debug lines from the app's own bundle.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import org.lorvenor.kmp.tools.ohos.log.base.dto.HiLogEntry

/**
 * HiLog 日志中附加到 IDE 调试控制台的筛选（可选）。
 *
 * 环境变量 `OHOS_DEBUG_HILOG_SCOPE`（缺省/空白 → [Scope.PICKUP]）：
 * - `pickup` | `strict` | 空：仅写入 Kotlin/Native 相关行、LLDB 相关行与本插件块日志。
 * - `pickup_bundle`（别名 `bundle`）：在 pickup 基础上，额外收录本应用进程的 **I/D** 行（排除常见系统 domain 前缀，仍要求非空 message）。
 * - `full` | `all` | `true` | `1`：写入所有非空行。
 *
 * 额外正则：`OHOS_DEBUG_HILOG_EXTRA_REGEX` — 与原始行命中即收录（非法正则忽略）。
 */
object DebugHilogMirrorFilter {

    enum class Scope {
        PICKUP,
        PICKUP_BUNDLE,
        FULL,
    }

    fun scopeFromEnv(env: Map<String, String>): Scope {
        // A missing variable becomes empty and maps to PICKUP, as does any unrecognised value. For
        // example, " Bundle " trims and lowercases to "bundle", which gives PICKUP_BUNDLE.
        return when (env[ENV_MIRROR_SCOPE]?.trim()?.lowercase().orEmpty()) {
            "bundle", "pickup_bundle" -> Scope.PICKUP_BUNDLE
            "pickup", "strict", "" -> Scope.PICKUP
            "full", "all", "1", "true" -> Scope.FULL
            else -> Scope.PICKUP
        }
    }

    /** IDE 控制台开头一行简短说明（镜像为过滤子集时）。 */
    fun ideLogFilteredModeHint(scope: Scope): String =
        "HiLog Debug Console mirror is filtered (scope=$scope). " +
            "Set OHOS_DEBUG_HILOG_SCOPE=pickup|pickup_bundle|full; " +
            "optional OHOS_DEBUG_HILOG_EXTRA_REGEX=<regex> for extra lines."

    /**
     * Any single accepting test ends the check with true. Only lines that none of them accept
     * reach the bundle rule, and everything left over is rejected.
     */
    fun allow(rawLine: String, entry: HiLogEntry, bundleName: String?, env: Map<String, String>): Boolean {
        val scope = scopeFromEnv(env)
        if (scope == Scope.FULL) return rawLine.isNotBlank()

        if (rawLine.contains(HARMONY_DEBUG_PIPELINE_MARKER)) return true

        val extraRe = extraRegexFromEnv(env)
        if (extraRe != null && extraRe.containsMatchIn(rawLine)) return true

        if (lldbLineRegex.containsMatchIn(rawLine)) return true
        // The tag is joined as "domain/tag" so the slash-anchored pattern can match either part.
        val domainTag = "${entry.domain}/${entry.tag}"
        if (domainTagPickupRegex.containsMatchIn(domainTag)) return true
        if (kotlinPickupRegex.containsMatchIn(entry.message)) return true
        if (kotlinPickupRegex.containsMatchIn(domainTag)) return true

        if (scope == Scope.PICKUP_BUNDLE && !bundleName.isNullOrBlank()) {
            val pkg = entry.packageName.trim()
            if (pkg.isNotEmpty() && pkg.equals(bundleName, ignoreCase = true)) {
                val dom = entry.domain.lowercase()
                if (noisyDomainPrefixes.any { dom.startsWith(it) }) return false
                if (entry.level == "I" || entry.level == "D") {
                    return entry.message.isNotBlank()
                }
            }
        }
        return false
    }

    private fun extraRegexFromEnv(env: Map<String, String>): Regex? {
        // A blank value, or a pattern that Regex rejects, yields null, so the extra rule is simply
        // skipped.
        val p = env[ENV_EXTRA_REGEX]?.trim().orEmpty()
        if (p.isEmpty()) return null
        return try {
            Regex(p)
        } catch (_: Exception) {
            null
        }
    }

    private val lldbLineRegex = Regex("(?i)lldb|lldb-server|debugserver")

    private val kotlinPickupRegex = Regex(
        "(?i)(konan|kotlin\\s*/\\s*native|kotlin_native|\\bkni\\b|kn_|printkt|kotlin\\.io|kotlin\\.system)",
    )

    /**
     * The first alternative matches a whole segment such as "kotlin" in "kotlin/Main". The second
     * matches a segment that starts with one of four words after a slash, for example
     * "D001/printLog".
     */
    private val domainTagPickupRegex = Regex(
        "(?i)(^|/)(konan|kni|kotlin|print|stdout|console)(/|$)|/(konan|kni|kotlin|print)",
    )

    private val noisyDomainPrefixes = listOf(
        "ace", "napi", "ipc", "samgr", "foundation", "resource", "hicollie", "ffrt",
        "hiview", "hdf", "sensor", "camera", "audio", "display", "graphic", "window",
        "ability", "ams", "bundlemgr", "want", "arkui",
    )

    const val ENV_MIRROR_SCOPE = "OHOS_DEBUG_HILOG_SCOPE"
    const val ENV_EXTRA_REGEX = "OHOS_DEBUG_HILOG_EXTRA_REGEX"
}
