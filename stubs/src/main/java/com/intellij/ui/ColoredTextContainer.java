// Stands in for the IntelliJ Platform's ColoredTextContainer: text fragments with attributes (a frame row).
package com.intellij.ui;

import javax.swing.Icon;

public interface ColoredTextContainer {
    void append(String fragment, SimpleTextAttributes attributes);

    default void setIcon(Icon icon) { }
}
