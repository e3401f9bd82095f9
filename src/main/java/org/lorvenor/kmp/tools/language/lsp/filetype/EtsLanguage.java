package org.lorvenor.kmp.tools.language.lsp.filetype;

import com.intellij.lang.Language;

/**
 * Shared {@link Language} for plugin {@link EtsFileType} and {@link TsFileType}, with language id
 * {@code "ets"}.
 */

public class EtsLanguage extends Language {
    /**
     * The id "ets" is shared with TsFileType, so anything registered for this language also
     * applies to .ts files.
     */
    public static final EtsLanguage INSTANCE = new EtsLanguage();

    private EtsLanguage() {
        super("ets");
    }
}
