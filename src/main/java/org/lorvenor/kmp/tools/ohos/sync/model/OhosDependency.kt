/*
 * Holds one dependency's name, version, path string and optional resolved Path.
 */
package org.lorvenor.kmp.tools.ohos.sync.model

import java.nio.file.Path

data class OhosDependency(
    val name: String = "",
    val version: String = "",
    val path: String = "",
    val dependencyPath: Path? = null
)
