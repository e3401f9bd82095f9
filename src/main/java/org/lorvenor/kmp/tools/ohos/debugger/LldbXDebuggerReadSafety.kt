package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import javax.swing.SwingUtilities

/**
 * Runs actions inside a [ReadAction], logging failures instead of propagating them.
 */
internal object LldbXDebuggerReadSafety {

    private val LOG = Logger.getInstance(LldbXDebuggerReadSafety::class.java)

    /**
     * Runs on the caller's thread. Any Throwable, Errors included, is logged as a warning and not
     * rethrown.
     */
    fun runRead(action: () -> Unit) {
        try {
            ReadAction.run<RuntimeException> { action() }
        } catch (t: Throwable) {
            LOG.warn("runRead: ${t.message}", t)
        }
    }

    /**
     * Runs [action] on the EDT inside a [ReadAction]: directly when already on the EDT, otherwise via
     * `invokeLater`. Skipped once the engine has stopped or the project is disposed.
     */
    fun invokeLaterWithRead(process: LLDBDebugProcess, action: () -> Unit) {
        val app = ApplicationManager.getApplication()
        val project = process.session.project
        val runnable = Runnable {
            // This is checked when the runnable executes rather than when it is scheduled, since
            // the state can change while it is queued.
            if (process.isEngineStopped || project.isDisposed) {
                return@Runnable
            }
            try {
                ReadAction.run<RuntimeException> { action() }
            } catch (t: Throwable) {
                LOG.warn("invokeLaterWithRead: ${t.message}", t)
            }
        }
        // On the EDT the action finishes before this method returns; from other threads it only
        // runs later.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run()
        } else {
            app.invokeLater(runnable)
        }
    }
}
