package org.lorvenor.kmp.tools.ohos.debugger

// Kotlin/Native 对象在变量树中视为噪声的内部字段
internal val KOTLIN_NATIVE_TREE_NOISE_FIELDS: Set<String> = setOf(
    "typeInfoOrMeta_",
)
