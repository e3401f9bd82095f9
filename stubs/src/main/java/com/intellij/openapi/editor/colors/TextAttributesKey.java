// Stands in for the IntelliJ Platform's TextAttributesKey: a named colour key with its fallback.
package com.intellij.openapi.editor.colors;

public final class TextAttributesKey {
    private final String externalName;
    private final TextAttributesKey fallback;

    private TextAttributesKey(String externalName, TextAttributesKey fallback) { this.externalName = externalName; this.fallback = fallback; }

    /**
     * Each call makes a new key. The platform shares one key per external name.
     */
    public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributesKey fallback) { return new TextAttributesKey(externalName, fallback); }

    public static TextAttributesKey createTextAttributesKey(String externalName) { return new TextAttributesKey(externalName, null); }

    public String getExternalName() { return externalName; }

    public TextAttributesKey getFallbackAttributeKey() { return fallback; }

    @Override public String toString() { return externalName; }
}
