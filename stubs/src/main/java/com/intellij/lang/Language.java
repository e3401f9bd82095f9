// Stands in for the IntelliJ Platform's Language: languages by id.
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base languages and MIME types are dropped here; the platform keeps both.
 */
public class Language {
    private static final Map<String, Language> BY_ID = new ConcurrentHashMap<>();
    public static final Language ANY = new Language("");
    private final String id;

    protected Language(String id) {
        this.id = id;
        BY_ID.putIfAbsent(id, this);
    }

    protected Language(Language baseLanguage, String id, String... mimeTypes) { this(id); }

    protected Language(String id, String... mimeTypes) { this(id); }

    public static Language findLanguageByID(String id) { return id == null ? null : BY_ID.get(id); }

    public String getID() { return id; }

    public String getDisplayName() { return id; }

    @Override public String toString() { return "Language: " + id; }
}
