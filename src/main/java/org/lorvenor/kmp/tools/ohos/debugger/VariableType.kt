package org.lorvenor.kmp.tools.ohos.debugger

/**
 * Types of variables supported by the debugger
 */
enum class VariableType {
    /** Primitive types: int, bool, float, char, etc. */
    PRIMITIVE,
    /** String types */
    STRING,
    /** Array types: fixed-size arrays */
    ARRAY,
    /** List types: dynamic collections */
    LIST,
    /** Map types: key-value pairs */
    MAP,
    /** Custom structs and classes */
    CUSTOM_OBJECT,
    /** Null pointer/reference */
    NULL,
    /** Unknown or unsupported type */
    UNKNOWN
}
