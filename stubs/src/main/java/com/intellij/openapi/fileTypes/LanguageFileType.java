// Stands in for the IntelliJ Platform's LanguageFileType.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public abstract class LanguageFileType implements FileType {
    private final Language language;

    protected LanguageFileType(Language language) { this.language = language; }

    /**
     * The secondary flag is ignored.
     */
    protected LanguageFileType(Language language, boolean secondary) { this(language); }

    public final Language getLanguage() { return language; }
}
