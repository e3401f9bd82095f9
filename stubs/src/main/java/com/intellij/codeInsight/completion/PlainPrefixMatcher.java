// Stands in for the IntelliJ Platform's PlainPrefixMatcher: a case-insensitive starts-with.
package com.intellij.codeInsight.completion;

public class PlainPrefixMatcher extends PrefixMatcher {
    public PlainPrefixMatcher(String prefix) { super(prefix); }

    /**
     * Ignores prefixMatchesOnly, which in the platform chooses starts-with over a match anywhere
     * in the name.
     */
    public PlainPrefixMatcher(String prefix, boolean prefixMatchesOnly) { super(prefix); }

    @Override public boolean prefixMatches(String name) { return name.toLowerCase().startsWith(myPrefix.toLowerCase()); }

    @Override public PrefixMatcher cloneWithPrefix(String prefix) { return new PlainPrefixMatcher(prefix); }
}
