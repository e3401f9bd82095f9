/*
 * Immutable record of one module's name, location, type, device types, selected target, build
 * directories, dependencies, pages and targets.
 */
package org.lorvenor.kmp.tools.ohos.sync.model

import java.nio.file.Path

/**
 * All fields have defaults, so a no-argument instance can be built.
 */
data class OhosModuleModel(
    val moduleName: String = "",
    val modulePath: Path? = null,
    val moduleType: String = "",
    val deviceTypes: List<String> = emptyList(),
    val selectTarget: String = "default",
    val moduleBuildDir: String = "",
    val buildCacheDir: String = "",
    val dependencies: List<OhosDependency> = emptyList(),
    val pagesList: List<String> = emptyList(),
    val targetList: List<OhosTarget> = emptyList(),
)
