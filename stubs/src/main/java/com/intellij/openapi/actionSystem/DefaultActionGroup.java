// Stands in for the IntelliJ Platform's DefaultActionGroup: a list of actions.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new ArrayList<>();

    public DefaultActionGroup() { }

    public DefaultActionGroup(String text, boolean popup) { super(text, popup); }

    public DefaultActionGroup(AnAction... actions) { children.addAll(List.of(actions)); }

    public void add(AnAction action) { children.add(action); }

    /**
     * Separators are dropped here; the platform adds a separator to the children.
     */
    public void addSeparator() { }

    public void remove(AnAction action) { children.remove(action); }

    public void removeAll() { children.clear(); }

    public AnAction[] getChildActionsOrStubs() { return children.toArray(new AnAction[0]); }

    @Override public AnAction[] getChildren(AnActionEvent e) { return getChildActionsOrStubs(); }
}
