// Stands in for the IntelliJ Platform's EditorNotificationPanel: a banner's text and its action links.
package com.intellij.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditorNotificationPanel extends JPanel {
    public enum Status { Info, Success, Warning, Error, Promo }

    private final Status status;
    private final JLabel label = new JLabel();
    private final Map<String, Runnable> links = new LinkedHashMap<>();

    public EditorNotificationPanel(Status status) {
        super(new FlowLayout(FlowLayout.LEFT, 8, 4));
        this.status = status;
        setBackground(status == Status.Error ? new Color(0xF7D8D8) : status == Status.Warning ? new Color(0xF7F0D8) : new Color(0xE6EEF7));
        add(label);
    }

    public EditorNotificationPanel() { this(Status.Info); }

    public Status getStatus() { return status; }

    public void setText(String text) { label.setText(text); }

    public String getText() { return label.getText(); }

    /**
     * Returns a borderless JButton here; the platform's method returns a HyperlinkLabel.
     */
    public JButton createActionLabel(String text, Runnable action) {
        JButton link = new JButton(text);
        link.setBorderPainted(false);
        link.setContentAreaFilled(false);
        link.setForeground(new Color(0x2470B3));
        link.addActionListener(e -> action.run());
        links.put(text, action);
        add(link);
        return link;
    }

    /** The link texts, in order. */
    public java.util.Set<String> getLinkTexts() { return links.keySet(); }

    /** What a click on a link does. */
    public void clickLink(String text) {
        Runnable action = links.get(text);
        if (action == null) throw new IllegalArgumentException("no link '" + text + "' in banner: " + links.keySet());
        action.run();
    }
}
