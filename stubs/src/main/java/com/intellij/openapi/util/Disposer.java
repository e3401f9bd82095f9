// Stands in for the IntelliJ Platform's Disposer: a parent disposes its registered children first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import java.util.*;

public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new IdentityHashMap<>());

    public static Disposable newDisposable() { return () -> { }; }

    /**
     * Ignores the debug name in this stub, which IntelliJ keeps for diagnostics.
     */
    public static Disposable newDisposable(String debugName) { return newDisposable(); }

    /**
     * Registers even under a parent that is already disposed, where IntelliJ throws.
     */
    public static synchronized void register(Disposable parent, Disposable child) {
        CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    }

    public static synchronized boolean isDisposed(Disposable disposable) { return DISPOSED.contains(disposable); }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (Disposer.class) {
            if (!DISPOSED.add(disposable)) return;
            children = CHILDREN.remove(disposable);
        }
        if (children != null) for (int i = children.size() - 1; i >= 0; i--) dispose(children.get(i));
        disposable.dispose();
    }
}
