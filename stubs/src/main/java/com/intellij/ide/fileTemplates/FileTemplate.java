// Stands in for the IntelliJ Platform's FileTemplate: text whose ${NAME} placeholders are filled from a data model.
package com.intellij.ide.fileTemplates;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileTemplate {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)}");
    private final String name;
    private final String text;

    public FileTemplate(String name, String text) { this.name = name; this.text = text; }

    public String getName() { return name; }

    public String getText() { return text; }

    public String getText(Map<?, ?> attributes) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object value = attributes.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
        }
        return m.appendTail(out).toString();
    }
}
