// Stands in for the IntelliJ Platform's ModuleManager: the project's modules; a new module writes its .iml.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleManager {
    private final Project project;
    private final List<Module> modules = new CopyOnWriteArrayList<>();

    public ModuleManager(Project project) { this.project = project; }

    public static ModuleManager getInstance(Project project) { return project.getService(ModuleManager.class); }

    public Module[] getModules() { return modules.toArray(new Module[0]); }

    public Module findModuleByName(String name) {
        return modules.stream().filter(m -> m.getName().equals(name)).findFirst().orElse(null);
    }

    public Module newModule(Path filePath, String moduleTypeId) {
        Module existing = modules.stream().filter(m -> m.getModuleNioFile().equals(filePath)).findFirst().orElse(null);
        if (existing != null) return existing;
        try {
            Files.createDirectories(filePath.getParent());
            // Writes a minimal .iml at once; the platform writes module files when the project is
            // saved.
            Files.writeString(filePath, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<module type=\"" + moduleTypeId + "\" version=\"4\" />\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Module module = new Module(project, filePath, moduleTypeId);
        modules.add(module);
        return module;
    }

    public Module newModule(String filePath, String moduleTypeId) { return newModule(Path.of(filePath), moduleTypeId); }

    public void disposeModule(Module module) {
        modules.remove(module);
        Disposer.dispose(module);
    }
}
