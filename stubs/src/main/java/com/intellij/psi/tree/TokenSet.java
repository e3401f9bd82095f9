// Stands in for the IntelliJ Platform's TokenSet: a set of element types.
package com.intellij.psi.tree;

import java.util.Set;

public final class TokenSet {
    public static final TokenSet EMPTY = new TokenSet(Set.of());
    private final Set<IElementType> types;

    private TokenSet(Set<IElementType> types) { this.types = types; }

    public static TokenSet create(IElementType... types) { return new TokenSet(Set.of(types)); }

    public boolean contains(IElementType type) { return type != null && types.contains(type); }
}
