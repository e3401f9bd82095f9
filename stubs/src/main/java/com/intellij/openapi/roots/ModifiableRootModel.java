// Stands in for the IntelliJ Platform's ModifiableRootModel: a copy of a module's content entries, applied on commit.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;

public class ModifiableRootModel {
    private final ModuleRootManager owner;
    private final List<ContentEntry> entries = new ArrayList<>();
    private boolean disposed;

    ModifiableRootModel(ModuleRootManager owner, List<ContentEntry> current) {
        this.owner = owner;
        current.forEach(e -> entries.add(new ContentEntry(e)));
    }

    public ContentEntry[] getContentEntries() { return entries.toArray(new ContentEntry[0]); }

    public ContentEntry addContentEntry(VirtualFile file) { return addContentEntry(file.getUrl()); }

    public ContentEntry addContentEntry(String url) {
        ContentEntry entry = new ContentEntry(url);
        entries.add(entry);
        return entry;
    }

    public void removeContentEntry(ContentEntry entry) { entries.remove(entry); }

    /**
     * Needs no write action in this stub, while IntelliJ requires commit to run inside one.
     */
    public void commit() {
        if (disposed) throw new IllegalStateException("model is disposed");
        owner.setContentEntries(entries);
        disposed = true;
    }

    public void dispose() { disposed = true; }

    public boolean isDisposed() { return disposed; }
}
