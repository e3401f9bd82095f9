package org.lorvenor.kmp.tools.ohos.debugger

/**
 * Represents a stack frame in the call stack
 * @param id Frame ID
 * @param name Frame function name
 * @param file Source file path
 * @param line Line number
 * @param column Column number
 */
data class StackFrame(
    val id: Int,
    val name: String,
    val file: String,
    val line: Int,
    val column: Int = 0
)
