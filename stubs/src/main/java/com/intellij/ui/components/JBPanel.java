// Stands in for the IntelliJ Platform's JBPanel.
package com.intellij.ui.components;

import java.awt.LayoutManager;
import javax.swing.JPanel;

public class JBPanel<T extends JBPanel> extends JPanel {
    public JBPanel() { }

    public JBPanel(LayoutManager layout) { super(layout); }
}
