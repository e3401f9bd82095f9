// Stands in for the IntelliJ Platform's Topic: a named listener interface on a message bus.
package com.intellij.util.messages;

public class Topic<L> {
    private final String displayName;
    private final Class<L> listenerClass;

    public Topic(String displayName, Class<L> listenerClass) { this.displayName = displayName; this.listenerClass = listenerClass; }

    public Topic(Class<L> listenerClass) { this(listenerClass.getSimpleName(), listenerClass); }

    /**
     * Ignores the broadcast direction, which in the platform decides whether child buses get
     * messages.
     */
    public Topic(String displayName, Class<L> listenerClass, Object broadcastDirection) { this(displayName, listenerClass); }

    public static <L> Topic<L> create(String displayName, Class<L> listenerClass) { return new Topic<>(displayName, listenerClass); }

    public Class<L> getListenerClass() { return listenerClass; }

    public String getDisplayName() { return displayName; }

    @Override public String toString() { return displayName; }
}
