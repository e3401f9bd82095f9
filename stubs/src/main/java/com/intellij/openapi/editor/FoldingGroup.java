// Stands in for the IntelliJ Platform's FoldingGroup.
package com.intellij.openapi.editor;

public final class FoldingGroup {
    private final String name;

    private FoldingGroup(String name) { this.name = name; }

    public static FoldingGroup newGroup(String name) { return new FoldingGroup(name); }

    @Override public String toString() { return name; }
}
