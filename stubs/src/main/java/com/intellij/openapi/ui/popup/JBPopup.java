// Stands in for the IntelliJ Platform's JBPopup (an action list popup): its title and items; showing makes it the
// popup on screen, choosing an item performs that action and closes it.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JBPopup {
    /** The popup on screen, if any. */
    private static volatile JBPopup showing;

    private final String title;
    private final DataContext dataContext;
    private final List<AnAction> actions = new ArrayList<>();
    private final List<Presentation> presentations = new ArrayList<>();
    private final List<JBPopupListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    public JBPopup(String title, ActionGroup group, DataContext dataContext, boolean showDisabledActions) {
        this.title = title;
        this.dataContext = dataContext;
        for (AnAction action : group.getChildren(null)) {
            AnActionEvent event = AnActionEvent.createFromAnAction(action, dataContext, "popup");
            action.update(event);
            if (!event.getPresentation().isVisible() || !showDisabledActions && !event.getPresentation().isEnabled()) continue;
            actions.add(action);
            presentations.add(event.getPresentation());
        }
    }

    /**
     * There is no such static accessor on IntelliJ's JBPopup; this stub keeps the last popup
     * shown.
     */
    public static JBPopup getShowing() { return showing; }

    public String getTitle() { return title; }

    /** The items as shown: their text, "(disabled)" when disabled. */
    public List<String> getItemTexts() {
        List<String> texts = new ArrayList<>();
        for (Presentation p : presentations) texts.add(p.getText() + (p.isEnabled() ? "" : " (disabled)"));
        return texts;
    }

    public void addListener(JBPopupListener listener) { listeners.add(listener); }

    /**
     * Ignores the component in this stub and only marks the popup as showing, where IntelliJ
     * places it on screen below that component.
     */
    public void showUnderneathOf(Component component) { show(); }

    public void showInBestPositionFor(DataContext dataContext) { show(); }

    private void show() {
        listeners.forEach(l -> l.beforeShown(new LightweightWindowEvent(this, false)));
        showing = this;
    }

    /** Chooses the first enabled item whose text starts with [text]. */
    public void choose(String text) {
        // Picking an item by its text has no IntelliJ counterpart; it stands in for a user's
        // click.
        for (int i = 0; i < actions.size(); i++) {
            Presentation p = presentations.get(i);
            if (p.isEnabled() && p.getText() != null && p.getText().startsWith(text)) {
                close(true);
                actions.get(i).actionPerformed(AnActionEvent.createFromAnAction(actions.get(i), dataContext, "popup"));
                return;
            }
        }
        throw new IllegalArgumentException("no enabled item '" + text + "' in popup " + getItemTexts());
    }

    public void cancel() { close(false); }

    private void close(boolean ok) {
        if (disposed) return;
        disposed = true;
        if (showing == this) showing = null;
        listeners.forEach(l -> l.onClosed(new LightweightWindowEvent(this, ok)));
    }

    public boolean isDisposed() { return disposed; }

    public boolean isVisible() { return showing == this; }
}
