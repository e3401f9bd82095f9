// Stands in for the IntelliJ Platform's TextAttributes: colours and effect.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

public class TextAttributes implements Cloneable {
    private Color foregroundColor;
    private Color backgroundColor;
    private Color effectColor;
    private EffectType effectType;
    private int fontType;

    public TextAttributes() { }

    public TextAttributes(Color foreground, Color background, Color effectColor, EffectType effectType, int fontType) {
        this.foregroundColor = foreground;
        this.backgroundColor = background;
        this.effectColor = effectColor;
        this.effectType = effectType;
        this.fontType = fontType;
    }

    public Color getForegroundColor() { return foregroundColor; }

    public void setForegroundColor(Color c) { foregroundColor = c; }

    public Color getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(Color c) { backgroundColor = c; }

    public Color getEffectColor() { return effectColor; }

    public void setEffectColor(Color c) { effectColor = c; }

    public EffectType getEffectType() { return effectType; }

    public void setEffectType(EffectType t) { effectType = t; }

    public int getFontType() { return fontType; }

    public void setFontType(int type) { fontType = type; }

    /**
     * No equals or hashCode is defined here, so a clone is unequal to its source. The platform
     * compares attributes by value.
     */
    @Override public TextAttributes clone() { return new TextAttributes(foregroundColor, backgroundColor, effectColor, effectType, fontType); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        if (foregroundColor != null) b.append("fg=#").append(Integer.toHexString(foregroundColor.getRGB() & 0xFFFFFF)).append(' ');
        if (backgroundColor != null) b.append("bg=#").append(Integer.toHexString(backgroundColor.getRGB() & 0xFFFFFF)).append(' ');
        if (effectType != null) b.append(effectType).append(' ');
        if (effectColor != null) b.append("effect=#").append(Integer.toHexString(effectColor.getRGB() & 0xFFFFFF));
        return b.toString().trim();
    }
}
