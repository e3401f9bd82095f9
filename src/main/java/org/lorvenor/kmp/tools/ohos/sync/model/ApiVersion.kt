package org.lorvenor.kmp.tools.ohos.sync.model

data class ApiVersion(
    val version: Int = 0,
    val releaseType: String = ""
) {
    override fun toString(): String = if (releaseType.isNotBlank()) "$version ($releaseType)" else version.toString()

    companion object {
        fun parse(raw: Any?): ApiVersion {
            when (raw) {
                is Number -> return ApiVersion(version = raw.toInt())
                is String -> {
                    // A bracketed number is taken first, else the first run of digits, so "12-beta1"
                    // gives 12; a string without digits gives 0.
                    val num = (Regex("""\((\d+)\)""").find(raw)?.groupValues?.get(1)
                        ?: Regex("""\d+""").find(raw)?.value)?.toIntOrNull() ?: 0
                    // Keeps letters and hyphens in order, so "12-beta1" gives "-beta".
                    val release = raw.filter { it.isLetter() || it == '-' }.trim()
                    return ApiVersion(version = num, releaseType = release)
                }
                else -> return ApiVersion()
            }
        }
    }
}
