package org.lorvenor.kmp.tools.ohos.sync.parser

/**
 * module.json5 解析结果
 */
data class ModuleJson5Info(
    val moduleName: String = "",
    val moduleType: String = "",
    val deviceTypes: List<String> = emptyList(),
    val mainElement: String = "",
    val pages: List<String> = emptyList(),
    val abilityNames: List<String> = emptyList(),
)
