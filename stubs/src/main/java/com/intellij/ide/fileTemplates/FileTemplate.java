// Stands in for the IntelliJ Platform's FileTemplate: a Velocity template (${NAME} placeholders, #if directives) filled from a data model.
package com.intellij.ide.fileTemplates;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class FileTemplate {
    private final String name;
    private final String text;

    public FileTemplate(String name, String text) { this.name = name; this.text = text; }

    public String getName() { return name; }

    public String getText() { return text; }

    @SuppressWarnings("unchecked")
    public String getText(Map<?, ?> attributes) {
        StringWriter out = new StringWriter();
        Velocity.evaluate(new VelocityContext(new HashMap<>((Map<String, Object>) attributes)), out, name, text);
        return out.toString();
    }
}
