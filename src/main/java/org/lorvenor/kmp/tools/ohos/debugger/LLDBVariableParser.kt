/*
 * Turns LLDB's text listing of variables into Variable records. The listing has lines shaped like
 * "(type) name = value". parse reads a top-level listing. parseChildren reads an expanded member
 * listing and rewrites full names so they are relative to the parent path. Both share
 * VARIABLE_PATTERN and pass each match through detectVariableType and then extractChildCount, so
 * the detected category decides how the child count is read. Any exception drops all results and
 * returns an empty list. The public helpers let callers reuse the same type rules.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.diagnostic.Logger
import kotlin.math.abs

/**
 * LLDB 变量输出解析器
 *
 * 负责将 LLDB 命令的原始输出解析为结构化的变量列表。
 */
object LLDBVariableParser {
    private val LOG = Logger.getInstance(LLDBVariableParser::class.java)

    /**
     * MULTILINE makes ^ and $ anchor at each line. Group 1 is the type inside parentheses, which
     * cannot itself contain ')'. Group 2 is a name without whitespace, and group 3 is the rest of
     * the line. For example, "(int) count = 5" gives int, count and 5. Lines of any other shape
     * are silently ignored.
     */
    private val VARIABLE_PATTERN = Regex(
        """^\(([^)]+)\)\s+(\S+)\s*=\s*(.+)$""",
        RegexOption.MULTILINE
    )

    fun parse(output: String): List<Variable> {
        if (output.isBlank()) {
            LOG.warn("LLDB output is empty")
            return emptyList()
        }

        val variables = mutableListOf<Variable>()

        try {
            val matches = VARIABLE_PATTERN.findAll(output)

            for (match in matches) {
                val type = match.groupValues[1].trim()
                val name = match.groupValues[2].trim()
                val valueStr = match.groupValues[3].trim()

                // Names starting with '$' and the name "_this" are dropped before any type work is
                // done.
                if (name.startsWith("$") || name == "_this") {
                    continue
                }

                if (isUninitializedVariable(type, valueStr)) {
                    LOG.debug("skip uninitialized: $name = $valueStr")
                    continue
                }

                val variableType = detectVariableType(type, valueStr)
                val childrenCount = extractChildCount(valueStr, variableType)
                // Custom objects count as expandable even with childCount 0, because their member
                // count cannot be read from the summary text.
                val hasChildren = childrenCount > 0 || variableType == VariableType.CUSTOM_OBJECT

                val variable = Variable(
                    name = name,
                    value = valueStr,
                    type = type,
                    variableType = variableType,
                    childCount = childrenCount,
                    hasChildren = hasChildren
                )

                variables.add(variable)
            }

            LOG.debug("Parsed ${variables.size} variables from LLDB output")

        } catch (e: Exception) {
            // Entries parsed before the failure are discarded along with the rest.
            LOG.warn("Failed to parse LLDB output", e)
            return emptyList()
        }

        return variables
    }

    private fun isUninitializedVariable(type: String, value: String): Boolean {
        // Only the part before any quoted string content is checked for LLDB's status words.
        val message = value.substringBefore('"')
        if (message.contains("not available", ignoreCase = true) ||
            message.contains("uninitialized", ignoreCase = true) ||
            message.contains("invalid", ignoreCase = true)) {
            return true
        }

        // 数值异常大的基本类型视为未初始化的垃圾值
        val numericTypes = setOf("char", "short", "int", "long", "float", "double")
        if (numericTypes.contains(type)) {
            // The value is parsed as a Long first, and otherwise as a Double truncated to Long.
            // The type must match exactly, so "kotlin.Int" or "unsigned int" never reach this
            // check. A value of 123456789012 exceeds the limit and is treated as uninitialized.
            val numValue = value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong()
            if (numValue != null && abs(numValue) > 100_000_000_000L) {
                return true
            }
        }

        if (type.contains("*")) {
            if (value.startsWith("0x") && !(value == "0x0000000000000000" || value == "NULL")) {
                // Pointer-typed values whose hex starts with 0x00007ff are reported as
                // uninitialized.
                if (value.matches(Regex("0x00007ff[0-9a-f]+"))) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Public entry to the same classification that parse uses.
     */
    fun detectType(lldbType: String, value: String): VariableType = detectVariableType(lldbType, value)

    fun isUnsignedIntegralLldbScalar(type: String): Boolean {
        // '?' is not stripped here, so "kotlin.UInt?" returns false. Any type containing
        // "kotlin.ubyte" also counts as unsigned.
        val t = type.trim().lowercase()
        if (t in setOf(
                "unsigned char", "unsigned short", "unsigned int", "unsigned long",
                "unsigned long long", "uint8_t", "uint16_t", "uint32_t", "uint64_t"
            )
        ) {
            return true
        }
        if (t.endsWith(".ubyte") || t.endsWith(".ushort") || t.endsWith(".uint") || t.endsWith(".ulong")) {
            return true
        }
        if (t.contains("kotlin.ubyte")) {
            return true
        }
        return false
    }

    /** LLDB unsigned char 展示串转 kotlin.UByte 数值 */
    fun enhanceUnsignedCharValueForDisplay(type: String, value: String): String {
        val t = type.trim().lowercase()
        val isUByte = t == "unsigned char" || t == "uint8_t" || t.endsWith(".ubyte") || t.contains("kotlin.ubyte")
        if (!isUByte) return value
        val trimmed = value.trim()
        // A value already ending in whitespace and digits is returned unchanged, so calling this
        // twice does not append the number twice.
        if (Regex("""\s+\d+$""").containsMatchIn(trimmed)) {
            return value
        }
        val m = Regex("""\\x([0-9a-fA-F]{1,2})""").find(value) ?: return value
        // The first \x escape is read as hex. For example, "'\x7f'" becomes "'\x7f' 127".
        val byte = m.groupValues[1].toInt(16) and 0xFF
        return "$value $byte"
    }

    private fun detectVariableType(lldbType: String, value: String): VariableType {
        if (value == "NULL") return VariableType.NULL

        // Lowercasing and dropping a trailing '?' make "kotlin.Int?" classify as PRIMITIVE. The
        // STRING and container checks below use the raw lldbType, so they stay case-sensitive, and
        // "kotlin.String?" is not STRING.
        val lt = lldbType.trim().lowercase().trimEnd('?')
        if (lt.startsWith("kotlin.") && (
                lt.endsWith(".int") || lt.endsWith(".long") || lt.endsWith(".short") ||
                    lt.endsWith(".byte") || lt.endsWith(".char") || lt.endsWith(".float") ||
                    lt.endsWith(".double") || lt.endsWith(".boolean") || lt.endsWith(".bool")
                )
        ) {
            return VariableType.PRIMITIVE
        }

        return when {
            lt in setOf("char", "short", "int", "long", "float", "double", "bool") -> VariableType.PRIMITIVE
            lt in setOf(
                "unsigned char", "unsigned short", "unsigned int", "unsigned long",
                "unsigned long long", "uint8_t", "uint16_t", "uint32_t", "uint64_t"
            ) || lt.endsWith(".ubyte") || lt.endsWith(".ushort") || lt.endsWith(".uint") || lt.endsWith(".ulong") -> VariableType.PRIMITIVE
            lldbType.trim() == "kotlin.String" -> VariableType.STRING
            // Order matters here. A type such as "ArrayList" whose value mentions "values" becomes
            // ARRAY, not LIST, because the Array test comes first.
            lldbType.contains("Array") && value.contains("values") -> VariableType.ARRAY
            lldbType.contains("List") && value.contains("values") -> VariableType.LIST
            lldbType.contains("Map") && value.contains("key/value pairs") -> VariableType.MAP
            else -> {
                // For ObjHeader types the category comes from the summary wording instead. A
                // lowercase "null" value skips this branch, unlike the exact "NULL" check above.
                if (lldbType.contains("ObjHeader", ignoreCase = true) && value != "null" && value.isNotEmpty()) {
                    if (value.contains(Regex("""\d+\s+values?"""))) {
                        VariableType.ARRAY
                    } else if (value.contains(Regex("""\d+\s+key/value pairs?"""))) {
                        VariableType.MAP
                    } else {
                        // A dotted type outside the kotlin. package is treated as a user object.
                        if (lldbType.contains(".") && !lldbType.startsWith("kotlin.")) {
                            VariableType.CUSTOM_OBJECT
                        } else {
                            VariableType.UNKNOWN
                        }
                    }
                } else if (lldbType.contains(".") && !lldbType.startsWith("kotlin.")) {
                    VariableType.CUSTOM_OBJECT
                } else {
                    VariableType.UNKNOWN
                }
            }
        }
    }

    private fun extractChildCount(value: String, variableType: VariableType): Int {
        return when (variableType) {
            VariableType.ARRAY, VariableType.LIST -> {
                // "3 values" gives 3. A missing match, or a number too large for Int, gives 0.
                val match = Regex("""(\d+)\s+values?""").find(value)
                match?.groupValues?.get(1)?.toIntOrNull() ?: 0
            }
            VariableType.MAP -> {
                val match = Regex("""(\d+)\s+key/value pairs?""").find(value)
                match?.groupValues?.get(1)?.toIntOrNull() ?: 0
            }
            else -> 0
        }
    }

    fun parseChildren(output: String, parentPath: String): List<Variable> {
        if (output.isBlank()) {
            LOG.warn("Child variable output is empty for parent: $parentPath")
            return emptyList()
        }

        val children = mutableListOf<Variable>()

        try {
            val matches = VARIABLE_PATTERN.findAll(output)

            for (match in matches) {
                val type = match.groupValues[1].trim()
                val fullName = match.groupValues[2].trim()
                val valueStr = match.groupValues[3].trim()

                // The parent's own line is skipped so it does not appear as its own child.
                if (fullName == parentPath) continue

                // With parent "obj": "obj.field" becomes "field" and "obj[2]" becomes "[2]". An
                // unrelated "a.b.x" falls back to "x", and "arr[3][1]" keeps only its first index,
                // "[3]".
                val relativeName = when {
                    fullName.startsWith("$parentPath.") -> fullName.substring(parentPath.length + 1)
                    fullName.startsWith("$parentPath[") -> fullName.substring(parentPath.length)
                    fullName.contains(".") -> fullName.substringAfterLast(".")
                    fullName.contains("[") -> {
                        val match = Regex("""\[(\d+)]""").find(fullName)
                        if (match != null) "[${match.groupValues[1]}]" else fullName
                    }
                    else -> fullName
                }

                // The filter is applied to the relative name. Children are not checked by
                // isUninitializedVariable, so garbage-looking values are kept here.
                if (relativeName.startsWith("$") || relativeName == "_this") {
                    continue
                }

                val variableType = detectVariableType(type, valueStr)
                val childrenCount = extractChildCount(valueStr, variableType)
                val hasChildren = childrenCount > 0 || variableType == VariableType.CUSTOM_OBJECT

                val variable = Variable(
                    name = relativeName,
                    value = valueStr,
                    type = type,
                    variableType = variableType,
                    childCount = childrenCount,
                    hasChildren = hasChildren
                )

                children.add(variable)
            }

            LOG.debug("Parsed ${children.size} child variables for parent: $parentPath")

        } catch (e: Exception) {
            LOG.warn("Failed to parse child variables for parent: $parentPath", e)
            // As in parse, a failure discards every child already collected.
            return emptyList()
        }

        return children
    }
}
