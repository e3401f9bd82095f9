/*
 * Lists the states of SelectionLock: free, or held by CHECK or SELECT work, each with its own
 * predicate.
 */
package org.lorvenor.kmp.tools.ohos.log.base.lock

enum class SelectionLockEnum {
    FREE,
    CHECK,
    SELECT
    ;

    fun isFree(): Boolean {
        return this == FREE
    }

    fun isCheck(): Boolean {
        return this == CHECK
    }

    fun isSelect(): Boolean {
        return this == SELECT
    }
}
