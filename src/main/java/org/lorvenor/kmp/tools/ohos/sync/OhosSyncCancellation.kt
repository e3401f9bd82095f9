package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.openapi.progress.ProcessCanceledException

/**
 * If the cause chain of [e] contains a cancellation exception, rethrows the
 * [ProcessCanceledException] found in the chain, or [e] itself when the
 * cancellation is only recognized by class name.
 */
internal fun rethrowIfProcessCanceled(e: Throwable) {
    // Non-cancellation throwables return normally so the caller can handle them.
    if (!containsProcessCancellation(e)) return
    var x: Throwable? = e
    while (x != null) {
        // The innermost PCE subclass in the chain is preferred over the wrapper.
        if (x is ProcessCanceledException) throw x
        x = x.cause
    }
    throw e
}

private fun containsProcessCancellation(e: Throwable): Boolean {
    val markers = arrayOf(
        "ProcessCanceledException",
        "CeProcessCanceledException",
        "IndicatorCancellationException",
    )
    var x: Throwable? = e
    while (x != null) {
        if (x is ProcessCanceledException) return true
        val name = x.javaClass.name
        // Matched by simple-name suffix to catch cancellation types that do not extend
        // ProcessCanceledException.
        if (markers.any { name.endsWith(it) }) return true
        x = x.cause
    }
    return false
}
