// Stands in for the IntelliJ Platform's KeyboardShortcut.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public final class KeyboardShortcut extends Shortcut {
    private final KeyStroke first;
    private final KeyStroke second;

    public KeyboardShortcut(KeyStroke first, KeyStroke second) {
        this.first = first;
        this.second = second;
    }

    public KeyStroke getFirstKeyStroke() { return first; }

    public KeyStroke getSecondKeyStroke() { return second; }

    @Override public String toString() { return first + (second == null ? "" : ", " + second); }
}
