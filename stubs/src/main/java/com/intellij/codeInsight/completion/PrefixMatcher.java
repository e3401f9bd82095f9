// Stands in for the IntelliJ Platform's PrefixMatcher.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class PrefixMatcher {
    protected final String myPrefix;

    protected PrefixMatcher(String prefix) { myPrefix = prefix; }

    public String getPrefix() { return myPrefix; }

    public abstract boolean prefixMatches(String name);

    public boolean prefixMatches(LookupElement element) {
        for (String s : element.getAllLookupStrings()) if (prefixMatches(s)) return true;
        return false;
    }

    public abstract PrefixMatcher cloneWithPrefix(String prefix);
}
