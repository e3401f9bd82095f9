// Stands in for the IntelliJ Platform's ModuleRootManager: a module's committed content entries.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import java.util.ArrayList;
import java.util.List;

public class ModuleRootManager {
    private final Module module;
    private volatile List<ContentEntry> entries = List.of();

    public ModuleRootManager(Module module) { this.module = module; }

    public static ModuleRootManager getInstance(Module module) { return module.getService(ModuleRootManager.class); }

    public Module getModule() { return module; }

    public ModifiableRootModel getModifiableModel() { return new ModifiableRootModel(this, entries); }

    public ContentEntry[] getContentEntries() { return entries.toArray(new ContentEntry[0]); }

    void setContentEntries(List<ContentEntry> newEntries) { entries = List.copyOf(new ArrayList<>(newEntries)); }
}
