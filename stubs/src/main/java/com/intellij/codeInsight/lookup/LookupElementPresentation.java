// Stands in for the IntelliJ Platform's LookupElementPresentation.
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;

public class LookupElementPresentation {
    private String itemText;
    private String typeText;
    private String tailText;
    private Icon icon;
    private boolean itemTextBold;

    public String getItemText() { return itemText; }

    public void setItemText(String text) { itemText = text; }

    public String getTypeText() { return typeText; }

    public void setTypeText(String text) { typeText = text; }

    public String getTailText() { return tailText; }

    public void setTailText(String text) { tailText = text; }

    /**
     * Ignores grayed, which in the platform greys the appended fragment.
     */
    public void appendTailText(String text, boolean grayed) { tailText = tailText == null ? text : tailText + text; }

    public Icon getIcon() { return icon; }

    public void setIcon(Icon icon) { this.icon = icon; }

    public void setItemTextBold(boolean bold) { itemTextBold = bold; }

    public boolean isItemTextBold() { return itemTextBold; }
}
