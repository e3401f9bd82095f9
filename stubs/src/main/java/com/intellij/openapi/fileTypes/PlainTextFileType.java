// Stands in for the IntelliJ Platform's PlainTextFileType.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public class PlainTextFileType extends LanguageFileType {
    public static final PlainTextFileType INSTANCE = new PlainTextFileType();

    /**
     * Uses Language.ANY, not the platform's plain-text language.
     */
    private PlainTextFileType() { super(Language.ANY); }

    @Override public String getName() { return "PLAIN_TEXT"; }

    @Override public String getDefaultExtension() { return "txt"; }
}
