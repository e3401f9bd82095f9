// Stands in for Android Studio's GradleSyncState: whether a Gradle sync runs, and its topic.
package com.android.tools.idea.gradle.project.sync;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public class GradleSyncState {
    public static final Topic<GradleSyncListenerWithRoot> GRADLE_SYNC_TOPIC = new Topic<>("Project sync with Gradle", GradleSyncListenerWithRoot.class);
    private final Project project;
    private volatile boolean inProgress;

    public GradleSyncState(Project project) { this.project = project; }

    public static GradleSyncState getInstance(Project project) { return project.getService(GradleSyncState.class); }

    public boolean isSyncInProgress() { return inProgress; }

    /** A sync as Android Studio reports it: started, then succeeded or failed (with a message) for the project's root. */
    public void syncFinished(String errorMessage) {
        GradleSyncListenerWithRoot publisher = project.getMessageBus().syncPublisher(GRADLE_SYNC_TOPIC);
        inProgress = true;
        publisher.syncStarted(project, project.getBasePath());
        inProgress = false;
        if (errorMessage == null) publisher.syncSucceeded(project, project.getBasePath());
        else publisher.syncFailed(project, errorMessage, project.getBasePath());
    }
}
