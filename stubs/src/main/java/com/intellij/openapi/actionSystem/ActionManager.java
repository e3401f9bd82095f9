// Stands in for the IntelliJ Platform's ActionManager: the actions the plug-in descriptor registers, by id.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import java.awt.Component;
import javax.swing.JComponent;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new LinkedHashMap<>();

    public static ActionManager getInstance() { return INSTANCE; }

    public synchronized AnAction getAction(String id) { return actions.get(id); }

    /**
     * A second registration under an id replaces the first here; the platform reports an already
     * taken id instead.
     */
    public synchronized void registerAction(String id, AnAction action) { actions.put(id, action); }

    public synchronized void unregisterAction(String id) { actions.remove(id); }

    public synchronized String getId(AnAction action) {
        return actions.entrySet().stream().filter(e -> e.getValue() == action).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public synchronized String[] getActionIds() { return actions.keySet().toArray(new String[0]); }

    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        return new ActionToolbar(place, group, horizontal);
    }

    /** The data a component provides: itself, and the project of the window that holds it (client property "project"). */
    static Object dataOf(Component component, String id) {
        if (PlatformCoreDataKeys.CONTEXT_COMPONENT.getName().equals(id)) return component;
        if (CommonDataKeys.PROJECT.getName().equals(id)) {
            for (Component c = component; c != null; c = c.getParent()) {
                if (c instanceof JComponent j && j.getClientProperty("project") instanceof Project p) return p;
            }
        }
        return null;
    }
}
