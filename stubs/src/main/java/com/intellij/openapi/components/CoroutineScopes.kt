// Stand-in helper of the host's service container: the coroutine scope a service may take, cancelled on disposal.
package com.intellij.openapi.components

import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

object CoroutineScopes {
    @JvmStatic
    fun create(owner: ComponentManager): CoroutineScope {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        Disposer.register(owner) { scope.cancel() }
        return scope
    }
}
