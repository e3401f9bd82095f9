// Stands in for the IntelliJ Platform's MessageBusConnection.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import java.util.ArrayList;
import java.util.List;

public class MessageBusConnection implements Disposable {
    private final MessageBus bus;
    private final List<Object[]> subscriptions = new ArrayList<>();

    MessageBusConnection(MessageBus bus) { this.bus = bus; }

    public <L> void subscribe(Topic<L> topic, L handler) {
        // Passes the bus the listener class, not the topic object the platform delivers by.
        bus.add(topic.getListenerClass(), handler);
        subscriptions.add(new Object[]{topic.getListenerClass(), handler});
    }

    public void disconnect() { dispose(); }

    @Override public void dispose() {
        for (Object[] s : subscriptions) bus.remove((Class<?>) s[0], s[1]);
        subscriptions.clear();
    }
}
