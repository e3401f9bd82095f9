// Stands in for the IntelliJ Platform's FileTemplateManager: code templates are fileTemplates/code/<name>.ft on the classpath.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileTemplateManager {
    private static final FileTemplateManager INSTANCE = new FileTemplateManager();

    public static FileTemplateManager getDefaultInstance() { return INSTANCE; }

    /**
     * The project is ignored: one shared manager, where the platform keeps one per project.
     */
    public static FileTemplateManager getInstance(Project project) { return INSTANCE; }

    public FileTemplate getCodeTemplate(String name) {
        String path = "fileTemplates/code/" + name + ".ft";
        try (InputStream in = FileTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Template not found: " + name);
            return new FileTemplate(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
