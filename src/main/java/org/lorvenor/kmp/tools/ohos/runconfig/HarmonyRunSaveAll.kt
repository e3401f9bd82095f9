/*
 * Saves every open document before a Harmony run, calling saveAllDocuments directly on the
 * dispatch thread and otherwise blocking in invokeAndWait until it has finished there.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager

/**
 * 运行前保存所有文档；不在 EDT 时切到 EDT 同步执行。
 */
internal fun saveAllDocumentsBeforeHarmonyRun() {
    val app = ApplicationManager.getApplication()
    if (app.isDispatchThread) {
        FileDocumentManager.getInstance().saveAllDocuments()
    } else {
        app.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
    }
}
