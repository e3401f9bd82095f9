// Stands in for the IntelliJ Platform's LanguageParserDefinitions: the lang.parserDefinition extension of a language.
package com.intellij.lang;

import com.intellij.openapi.extensions.ExtensionPointName;

public final class LanguageParserDefinitions {
    public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();

    public ParserDefinition forLanguage(Language language) {
        return ExtensionPointName.<ParserDefinition>create("com.intellij.lang.parserDefinition:" + language.getID())
            .getExtensionList().stream().findFirst().orElse(null);
    }
}
