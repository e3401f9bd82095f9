package org.lorvenor.kmp.tools.lldb.debug;

/** 表示 lldb value 的角色，用于区分变量、寄存器和表达式结果。 */
public enum ValueType {
    /** 无效值 */
    INVALID,
    /** 全局变量 */
    VARIABLE_GLOBAL,
    /** 静态变量 */
    VARIABLE_STATIC,
    /** 参数 */
    VARIABLE_ARGUMENT,
    /** 局部变量 */
    VARIABLE_LOCAL,
    /** 寄存器 */
    REGISTER,
    /** 表达式计算结果 */
    EXPRESSION,
}
