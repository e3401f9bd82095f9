// Stands in for the IntelliJ Platform's Keymap: shortcuts by action id.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.Shortcut;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Keymap {
    private final Map<String, List<Shortcut>> shortcuts = new ConcurrentHashMap<>();

    /**
     * Gives only shortcuts added here; IDE keymaps also inherit a parent's.
     */
    public Shortcut[] getShortcuts(String actionId) { return shortcuts.getOrDefault(actionId, List.of()).toArray(new Shortcut[0]); }

    public void addShortcut(String actionId, Shortcut shortcut) { shortcuts.computeIfAbsent(actionId, k -> new ArrayList<>()).add(shortcut); }
}
