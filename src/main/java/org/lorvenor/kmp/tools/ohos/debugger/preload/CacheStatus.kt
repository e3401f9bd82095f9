/*
 * States of cached data: valid, expired, loading or failed.
 */
package org.lorvenor.kmp.tools.ohos.debugger.preload

enum class CacheStatus {
    VALID,
    EXPIRED,
    LOADING,
    ERROR
}
