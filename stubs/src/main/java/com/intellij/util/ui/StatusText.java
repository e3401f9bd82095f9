// Stands in for the IntelliJ Platform's StatusText: the hint a component shows when it is empty.
package com.intellij.util.ui;

public class StatusText {
    private String text = "";

    public String getText() { return text; }

    public StatusText setText(String text) {
        this.text = text;
        return this;
    }
}
