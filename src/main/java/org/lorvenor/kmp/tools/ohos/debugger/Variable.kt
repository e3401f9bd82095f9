package org.lorvenor.kmp.tools.ohos.debugger

/**
 * Represents a variable in the debugging context with complete information
 * @param name Variable name
 * @param value Variable value (string representation)
 * @param type Type name of the variable
 * @param variableType Categorized variable type
 * @param childCount Number of child elements (for collections and objects)
 * @param hasChildren Whether this variable can be expanded in the tree
 * @param address Memory address of the variable (if available)
 * @param valueHandle Native variable handle for lazy detail / child expansion (0 = no handle)
 * @param treePosition Where this row is placed in the variables tree
 */
data class Variable(
    val name: String,
    val value: String,
    val type: String,
    val variableType: VariableType = VariableType.UNKNOWN,
    val childCount: Int = 0,
    val hasChildren: Boolean = false,
    val address: String? = null,
    val valueHandle: Long = 0L,
    val treePosition: VariableTreePosition = VariableTreePosition.NESTED
) {
    init {
        // Each check throws IllegalArgumentException, so an empty name or a negative childCount
        // fails construction.
        require(name.isNotEmpty()) { "Variable name cannot be empty" }
        require(childCount >= 0) { "Child count cannot be negative" }
        // Because childCount is already non-negative, this check passes whenever the one above
        // does.
        require(!hasChildren || childCount >= 0) { "If hasChildren is true, childCount should be non-negative" }
    }
}
