// Stands in for the IntelliJ Platform's LookupElement.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import java.util.Set;

public abstract class LookupElement extends com.intellij.openapi.util.UserDataHolderBase {
    public abstract String getLookupString();

    public Set<String> getAllLookupStrings() { return Set.of(getLookupString()); }

    public Object getObject() { return this; }

    public void handleInsert(InsertionContext context) { }

    public void renderElement(LookupElementPresentation presentation) { presentation.setItemText(getLookupString()); }

    /**
     * Always true here; the platform gives false once the PSI element behind getObject is invalid.
     */
    public boolean isValid() { return true; }

    @Override public String toString() { return getLookupString(); }
}
