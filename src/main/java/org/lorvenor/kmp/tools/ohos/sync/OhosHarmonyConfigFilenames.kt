/*
 * Fixed set of config filenames that sync watches; isTracked compares a bare filename against it
 * by exact, case-sensitive match, with no path handling.
 */
package org.lorvenor.kmp.tools.ohos.sync

/**
 * Config filenames tracked by OHOS sync.
 */
internal object OhosHarmonyConfigFilenames {
    val ALL: Set<String> = setOf(
        "build-profile.json5",
        "oh-package.json5",
        "package.json",
        "app.json5",
        "module.json5",
        "config.json",
        "main_pages.json",
        "hvigor-config.json5",
        "hvigorfile.ts",
        "arkui-x-config.json5",
        "syscap.json",
        "CMakeLists.txt",
        "form_config.json",
        "parameterFile.json",
    )

    fun isTracked(name: String): Boolean = name in ALL
}
