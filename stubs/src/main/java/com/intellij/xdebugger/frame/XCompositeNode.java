// Stands in for the IntelliJ Platform's XCompositeNode: what a container's children are added to.
package com.intellij.xdebugger.frame;

public interface XCompositeNode {
    int MAX_CHILDREN_TO_SHOW = 100;

    void addChildren(XValueChildrenList children, boolean last);

    void tooManyChildren(int remaining);

    default void tooManyChildren(int remaining, Runnable addNextChildren) { tooManyChildren(remaining); }

    void setErrorMessage(String errorMessage);

    default void setAlreadySorted(boolean alreadySorted) { }

    default boolean isObsolete() { return false; }
}
