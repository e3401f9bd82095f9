// Stands in for the IntelliJ Platform's ComponentManager: services created on first use, user data,
// a message bus and disposal. Application and Project extend it.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentManager extends UserDataHolderBase implements Disposable {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<Class<?>, Class<?>> implementations = new ConcurrentHashMap<>();
    private final MessageBus messageBus = new MessageBus();
    private volatile boolean disposed;

    protected ComponentManager(Object unused) { }

    public MessageBus getMessageBus() { return messageBus; }

    /** What the descriptor's serviceInterface/serviceImplementation pairs declare. */
    public void registerService(Class<?> serviceInterface, Class<?> implementation) {
        implementations.put(serviceInterface, implementation);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        Object existing = services.get(serviceClass);
        if (existing != null) return (T) existing;
        synchronized (services) {
            existing = services.get(serviceClass);
            if (existing != null) return (T) existing;
            // Any class is built here even when nothing registers it; the platform gives null for
            // a class that is neither registered nor a light service.
            T created = (T) instantiate(implementations.getOrDefault(serviceClass, serviceClass));
            if (created instanceof PersistentStateComponent<?> c) PersistentStateComponent.load(c);
            services.put(serviceClass, created);
            if (created instanceof Disposable d) Disposer.register(this, d);
            return created;
        }
    }

    /** The services created so far (the IDE saves the persistent ones among them). */
    public java.util.Collection<Object> createdServices() { return services.values(); }

    public <T> T getServiceIfCreated(Class<T> serviceClass) { return serviceClass.cast(services.get(serviceClass)); }

    /** Builds a class the way the IDE builds services and extensions: with this manager, a coroutine scope, or nothing. */
    public Object instantiate(Class<?> cl) {
        try {
            for (Constructor<?> c : cl.getDeclaredConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                Object[] args = new Object[types.length];
                boolean fits = true;
                for (int i = 0; i < types.length; i++) {
                    if (types[i].isInstance(this)) args[i] = this;
                    else if (types[i].getName().equals("kotlinx.coroutines.CoroutineScope")) args[i] = CoroutineScopes.create(this);
                    else fits = false;
                }
                if (fits) {
                    c.setAccessible(true);
                    return c.newInstance(args);
                }
            }
            java.lang.reflect.Field instance = cl.getDeclaredField("INSTANCE");
            return instance.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cl.getName(), e);
        }
    }

    public boolean isDisposed() { return disposed; }

    @Override public void dispose() { disposed = true; }
}
