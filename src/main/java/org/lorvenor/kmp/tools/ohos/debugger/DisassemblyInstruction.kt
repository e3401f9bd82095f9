package org.lorvenor.kmp.tools.ohos.debugger

/**
 * 单条汇编指令
 */
data class DisassemblyInstruction(
    /** 内存地址 */
    val address: Long,
    /** 机器码 hex 串 */
    val machineCode: String,
    /** 助记符 */
    val mnemonic: String,
    /** 操作数 */
    val operands: String,
    /** 行尾注释 */
    val comment: String,
    /** 是否为当前 PC 指令 */
    val isCurrent: Boolean
)
