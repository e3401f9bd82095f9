// Stands in for the IntelliJ Platform's MessageBus: subscribers by topic, delivered synchronously.
// Topics are matched by listener class, so the descriptor's listeners reach the plug-in's own Topic objects.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A concrete class here; the platform's MessageBus is an interface.
 */
public class MessageBus {
    private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<>();

    public MessageBusConnection connect() { return new MessageBusConnection(this); }

    public MessageBusConnection connect(Disposable parent) {
        MessageBusConnection connection = new MessageBusConnection(this);
        Disposer.register(parent, connection);
        return connection;
    }

    void add(Class<?> listenerClass, Object handler) {
        handlers.computeIfAbsent(listenerClass, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    void remove(Class<?> listenerClass, Object handler) {
        List<Object> list = handlers.get(listenerClass);
        if (list != null) list.remove(handler);
    }

    public List<Object> subscribers(Class<?> listenerClass) { return handlers.getOrDefault(listenerClass, List.of()); }

    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> cl = topic.getListenerClass();
        return cl.cast(Proxy.newProxyInstance(cl.getClassLoader(), new Class<?>[]{cl}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            for (Object handler : subscribers(cl)) {
                try {
                    method.invoke(handler, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    System.err.println("[ide] listener " + handler.getClass().getName() + " failed: " + e.getCause());
                    e.getCause().printStackTrace();
                }
            }
            return null;
        }));
    }
}
