// Stands in for the IntelliJ Platform's ToolWindowManagerListener.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.Topic;
import java.util.List;

public interface ToolWindowManagerListener {
    Topic<ToolWindowManagerListener> TOPIC = new Topic<>("tool window events", ToolWindowManagerListener.class);

    default void toolWindowsRegistered(List<String> ids, ToolWindowManager toolWindowManager) { }

    default void stateChanged() { }

    default void stateChanged(ToolWindowManager toolWindowManager) { }
}
