// Stands in for the IntelliJ Platform's NotificationGroupManager: the groups the plug-in descriptor registers.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    public static NotificationGroupManager getInstance() { return INSTANCE; }

    public void register(String id) { groups.putIfAbsent(id, new NotificationGroup(id)); }

    /** Null for an id no descriptor registered, as in the IDE. */
    public NotificationGroup getNotificationGroup(String id) { return groups.get(id); }
}
