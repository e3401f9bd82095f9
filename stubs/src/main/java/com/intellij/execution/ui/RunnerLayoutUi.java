// Stands in for the IntelliJ Platform's RunnerLayoutUi: the tabs (contents) of a run or debug session.
package com.intellij.execution.ui;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;
import javax.swing.JComponent;

public class RunnerLayoutUi {
    private final List<Content> contents = new CopyOnWriteArrayList<>();
    private volatile Content selected;

    /**
     * contentId, icon and toFocus are ignored; the platform gives the tab that id, icon and focus
     * target.
     */
    public Content createContent(String contentId, JComponent component, String displayName, Icon icon, JComponent toFocus) {
        return ContentFactory.getInstance().createContent(component, displayName, false);
    }

    public Content addContent(Content content) {
        contents.add(content);
        if (selected == null) selected = content;
        return content;
    }

    public boolean removeContent(Content content, boolean dispose) { return contents.remove(content); }

    public Content[] getContents() { return contents.toArray(new Content[0]); }

    public void selectAndFocus(Content content, boolean requestFocus, boolean forced) { selected = content; }

    public Content getSelectedContent() { return selected; }

    /** The tabs' components, the selected one showing. */
    public JComponent getComponent() {
        // A new tabbed pane on each call, where the platform returns one lasting component.
        javax.swing.JTabbedPane tabs = new javax.swing.JTabbedPane();
        for (Content c : contents) tabs.addTab(c.getDisplayName(), c.getComponent());
        if (selected != null) tabs.setSelectedIndex(contents.indexOf(selected));
        return tabs;
    }
}
