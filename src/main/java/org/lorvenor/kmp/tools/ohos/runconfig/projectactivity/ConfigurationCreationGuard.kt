/*
 * Keeps one AtomicBoolean per project path in a shared concurrent map, so that only one caller per
 * path holds the flag at a time. A caller runs tryAcquire and, once it wins, the flag stays set
 * until release is called for that path. clearAll removes every flag.
 */
package org.lorvenor.kmp.tools.ohos.runconfig.projectactivity

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object ConfigurationCreationGuard {

    private val logger = Logger.getInstance(ConfigurationCreationGuard::class.java)

    private val creationAttempts = ConcurrentHashMap<String, AtomicBoolean>()

    fun tryAcquire(projectPath: String): Boolean {
        // computeIfAbsent creates the flag atomically, so concurrent first callers for a path
        // share one flag.
        val flag = creationAttempts.computeIfAbsent(projectPath) { AtomicBoolean(false) }
        // With two callers, the first gets true and the second gets false until release runs.
        val acquired = flag.compareAndSet(false, true)
        if (acquired) {
            logger.info("[ConfigGuard] Lock acquired for project: $projectPath")
        } else {
            logger.info("[ConfigGuard] Lock already held for project: $projectPath, skipping")
        }
        return acquired
    }

    fun release(projectPath: String) {
        // For a path never acquired, nothing is set, but the release is still logged.
        creationAttempts[projectPath]?.set(false)
        logger.info("[ConfigGuard] Lock released for project: $projectPath")
    }

    fun isHeld(projectPath: String): Boolean {
        // Unknown paths report false.
        return creationAttempts[projectPath]?.get() ?: false
    }

    fun clearAll() {
        // Later tryAcquire calls start from fresh unset flags.
        creationAttempts.clear()
        logger.info("[ConfigGuard] All locks cleared")
    }
}
