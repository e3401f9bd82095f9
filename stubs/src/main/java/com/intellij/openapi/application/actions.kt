// Stands in for the IntelliJ Platform's Kotlin application helpers (runInEdt).
package com.intellij.openapi.application

/** Runs on the dispatch thread: now when already there, else posted. */
fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
    val app = ApplicationManager.getApplication()
    if (app.isDispatchThread) runnable() else app.invokeLater(runnable, modalityState ?: ModalityState.defaultModalityState())
}
