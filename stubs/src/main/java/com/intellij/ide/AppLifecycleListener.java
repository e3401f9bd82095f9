// Stands in for the IntelliJ Platform's AppLifecycleListener.
package com.intellij.ide;

import com.intellij.util.messages.Topic;
import java.util.List;

/**
 * Omits the platform's welcomeScreenDisplayed and projectFrameClosed callbacks.
 */
public interface AppLifecycleListener {
    Topic<AppLifecycleListener> TOPIC = new Topic<>("Application lifecycle notifications", AppLifecycleListener.class);

    default void appFrameCreated(List<String> commandLineArgs) { }

    default void appStarted() { }

    default void appClosing() { }

    default void appWillBeClosed(boolean isRestart) { }
}
