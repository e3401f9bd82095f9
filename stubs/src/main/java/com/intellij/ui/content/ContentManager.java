// Stands in for the IntelliJ Platform's ContentManager: a tool window's tabs and the selected one.
package com.intellij.ui.content;

import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class that calls a change callback here; the platform's ContentManager is an interface with
 * its own listeners.
 */
public class ContentManager {
    private final List<Content> contents = new CopyOnWriteArrayList<>();
    private final Runnable onChange;
    private volatile Content selected;

    public ContentManager(Runnable onChange) { this.onChange = onChange; }

    public void addContent(Content content) { addContent(content, contents.size()); }

    public void addContent(Content content, int index) {
        contents.add(Math.min(index, contents.size()), content);
        if (selected == null) selected = content;
        onChange.run();
    }

    public boolean removeContent(Content content, boolean dispose) {
        boolean removed = contents.remove(content);
        if (selected == content) selected = contents.isEmpty() ? null : contents.get(0);
        if (removed && dispose && content.getDisposer() != null) Disposer.dispose(content.getDisposer());
        onChange.run();
        return removed;
    }

    public Content[] getContents() { return contents.toArray(new Content[0]); }

    public int getContentCount() { return contents.size(); }

    public Content getContent(int index) { return index >= 0 && index < contents.size() ? contents.get(index) : null; }

    public Content findContent(String displayName) {
        return contents.stream().filter(c -> displayName.equals(c.getDisplayName())).findFirst().orElse(null);
    }

    public Content getSelectedContent() { return selected; }

    public void setSelectedContent(Content content) {
        if (contents.contains(content)) selected = content;
        onChange.run();
    }

    /**
     * Ignores requestFocus, which the platform uses to focus the content.
     */
    public void setSelectedContent(Content content, boolean requestFocus) { setSelectedContent(content); }
}
