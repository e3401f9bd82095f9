// Stands in for the IntelliJ Platform's CompletionResultSet: the lookup items that match the prefix.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import java.util.List;

public class CompletionResultSet {
    private final PrefixMatcher matcher;
    private final List<LookupElement> items;
    private final boolean[] stopped;

    public CompletionResultSet(PrefixMatcher matcher, List<LookupElement> items) { this(matcher, items, new boolean[1]); }

    private CompletionResultSet(PrefixMatcher matcher, List<LookupElement> items, boolean[] stopped) {
        this.matcher = matcher;
        this.items = items;
        this.stopped = stopped;
    }

    public void addElement(LookupElement element) { if (matcher.prefixMatches(element)) items.add(element); }

    public void addAllElements(Iterable<? extends LookupElement> elements) { for (LookupElement e : elements) addElement(e); }

    public PrefixMatcher getPrefixMatcher() { return matcher; }

    public CompletionResultSet withPrefixMatcher(String prefix) { return withPrefixMatcher(matcher.cloneWithPrefix(prefix)); }

    public CompletionResultSet withPrefixMatcher(PrefixMatcher m) { return new CompletionResultSet(m, items, stopped); }

    /**
     * Returns this same result set with its matcher unchanged, whereas the platform's version
     * returns a copy whose matcher ignores case.
     */
    public CompletionResultSet caseInsensitive() { return this; }

    public void stopHere() { stopped[0] = true; }

    public boolean isStopped() { return stopped[0]; }

    public void restartCompletionOnAnyPrefixChange() { }

    public void restartCompletionOnPrefixChange(String prefix) { }

    public void addLookupAdvertisement(String text) { }
}
