/*
 * Holds one target as an immutable value whose fields all have defaults, so any subset can be
 * given.
 */
package org.lorvenor.kmp.tools.ohos.sync.model

/**
 * Only testTarget may be null.
 */
data class OhosTarget(
    val name: String = "default",
    val runtimeOS: String = "",
    val testTarget: String? = null,
    val targetConfig: Map<String, Any> = emptyMap(),
    val ohosTargetResource: String = "",
    val targetSource: String = "",
    val targetPageList: List<String> = emptyList(),
    val applyToProductList: List<String> = emptyList(),
)
