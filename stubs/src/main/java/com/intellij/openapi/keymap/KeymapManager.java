// Stands in for the IntelliJ Platform's KeymapManager: one active keymap.
package com.intellij.openapi.keymap;

public class KeymapManager {
    private static final KeymapManager INSTANCE = new KeymapManager();
    private final Keymap active = new Keymap();

    public static KeymapManager getInstance() { return INSTANCE; }

    public Keymap getActiveKeymap() { return active; }
}
