// Stands in for the IntelliJ Platform's AsyncDocumentFormattingService: Reformat Code runs the service's task
// off the dispatch thread, within its timeout; the text it hands back replaces the document, an error becomes
// a notification of the service's group.
package com.intellij.formatting.service;

import com.intellij.formatting.FormattingContext;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import java.time.Duration;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AsyncDocumentFormattingService implements FormattingService {
    protected abstract FormattingTask createFormattingTask(AsyncFormattingRequest request);

    protected abstract String getNotificationGroupId();

    protected abstract String getName();

    protected Duration getTimeout() { return Duration.ofSeconds(30); }

    /** What Reformat Code does for a whole document; returns once the task is done or timed out. */
    public final void formatDocument(Document document, FormattingContext context) {
        String original = document.getText();
        AsyncFormattingRequest request = new AsyncFormattingRequest() {
            @Override public String getDocumentText() { return original; }

            @Override public FormattingContext getContext() { return context; }

            @Override public void onTextReady(String updatedText) {
                if (updatedText == null || updatedText.equals(document.getText())) return;
                ApplicationManager.getApplication().invokeLater(() ->
                    WriteCommandAction.runWriteCommandAction(context.getProject(), () -> document.setText(updatedText)));
            }

            @Override public void onError(String title, String message) {
                NotificationGroupManager.getInstance().getNotificationGroup(getNotificationGroupId())
                    .createNotification(title, message, NotificationType.ERROR).notify(context.getProject());
            }
        };
        FormattingTask task = createFormattingTask(request);
        if (task == null) return;
        Future<?> f = ApplicationManager.getApplication().executeOnPooledThread(task);
        try {
            f.get(getTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            task.cancel();
            request.onError(getName(), getName() + " timed out");
        } catch (Exception e) {
            request.onError(getName(), String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }

    public interface FormattingTask extends Runnable {
        boolean cancel();

        default boolean isRunUnderProgress() { return false; }
    }
}
