package org.lorvenor.kmp.tools.wizard.projectwizard

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/** Remembers project paths that have already been handled, so each path is reported only once. */
@Service(Service.Level.APP)
class WizardNotificationTracker {
    private val shownProjectPaths = ConcurrentHashMap.newKeySet<String>()

    /**
     * Returns true only on the first call for a path. Because the set is concurrent, exactly one
     * of several racing callers gets true.
     */
    fun markShownIfFirst(projectPath: String): Boolean = shownProjectPaths.add(projectPath)

    companion object {
        fun getInstance(): WizardNotificationTracker = service()
    }
}
