/*
 * Renders as its name; data-class equality still compares id and name.
 */
package org.lorvenor.kmp.tools.ohos.log.faultlog.dto

data class TreeNode(val id: String, val name: String) {
    override fun toString(): String {
        return name
    }
}
