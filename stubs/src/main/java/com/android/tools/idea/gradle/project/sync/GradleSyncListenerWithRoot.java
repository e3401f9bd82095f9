// Stands in for Android Studio's GradleSyncListenerWithRoot (topic GradleSyncState.GRADLE_SYNC_TOPIC).
package com.android.tools.idea.gradle.project.sync;

import com.intellij.openapi.project.Project;
import java.util.EventListener;

public interface GradleSyncListenerWithRoot extends EventListener {
    default void syncStarted(Project project, String rootProjectPath) { }

    default void syncSucceeded(Project project, String rootProjectPath) { }

    default void syncFailed(Project project, String errorMessage, String rootProjectPath) { }
}
