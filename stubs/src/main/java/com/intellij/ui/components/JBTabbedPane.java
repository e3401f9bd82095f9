// Stands in for the IntelliJ Platform's JBTabbedPane.
package com.intellij.ui.components;

import javax.swing.JTabbedPane;

public class JBTabbedPane extends JTabbedPane {
}
