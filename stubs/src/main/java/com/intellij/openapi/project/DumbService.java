// Stands in for the IntelliJ Platform's DumbService: queued dumb-mode tasks run one after another on a pooled
// thread; the project is dumb while they run, and runWhenSmart actions wait for them.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import java.util.ArrayList;
import java.util.List;

public class DumbService {
    private final List<Runnable> whenSmart = new ArrayList<>();
    private int queued;

    public static DumbService getInstance(Project project) { return project.getService(DumbService.class); }

    public static boolean isDumb(Project project) { return getInstance(project).isDumb(); }

    public synchronized boolean isDumb() { return queued > 0; }

    public void runWhenSmart(Runnable action) {
        synchronized (this) {
            if (queued > 0) {
                whenSmart.add(action);
                return;
            }
        }
        action.run();
    }

    public void queueTask(DumbModeTask task) {
        synchronized (this) { queued++; }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                task.performInDumbMode(new EmptyProgressIndicator());
            } finally {
                List<Runnable> ready = new ArrayList<>();
                synchronized (this) {
                    if (--queued == 0) {
                        ready.addAll(whenSmart);
                        whenSmart.clear();
                    }
                }
                ready.forEach(r -> ApplicationManager.getApplication().invokeLater(r));
            }
        });
    }
}
