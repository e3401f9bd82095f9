// Stands in for the IntelliJ Platform's Notification: what a balloon shows; notify() adds it to the shown list.
package com.intellij.notification;

import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
    /** Every notification shown, oldest first, as the IDE's notification log keeps them. */
    public static final List<Notification> SHOWN = new CopyOnWriteArrayList<>();

    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private Project project;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getGroupId() { return groupId; }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public NotificationType getType() { return type; }

    public Project getProject() { return project; }

    public void notify(Project project) {
        this.project = project;
        SHOWN.add(this);
    }

    @Override public String toString() { return "[" + type + "] " + groupId + ": " + title + " | " + content.replace("\n", " / "); }

    public void expire() { SHOWN.remove(this); }
}
