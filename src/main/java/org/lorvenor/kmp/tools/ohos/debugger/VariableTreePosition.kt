package org.lorvenor.kmp.tools.ohos.debugger

/**
 * How a [Variable] row should be laid out in the variables tree (frame locals vs. child rows).
 */
enum class VariableTreePosition {
    /** Top-level symbols for the selected frame; shown directly under the variables root. */
    FRAME_LOCAL,

    /** Members, elements, or other nested values; placed under a parent row. */
    NESTED
}
