// Stands in for the IntelliJ Platform's ContentEntry: a content root and its excluded folders, as URLs.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import java.util.ArrayList;
import java.util.List;

public class ContentEntry {
    private final String url;
    private final List<String> excludeFolderUrls = new ArrayList<>();

    public ContentEntry(String url) { this.url = url; }

    ContentEntry(ContentEntry other) {
        this(other.url);
        excludeFolderUrls.addAll(other.excludeFolderUrls);
    }

    public String getUrl() { return url; }

    public VirtualFile getFile() { return VirtualFileManager.getInstance().findFileByUrl(url); }

    /**
     * Returns nothing in this stub, while IntelliJ returns the ExcludeFolder it adds.
     */
    public void addExcludeFolder(String url) { excludeFolderUrls.add(url); }

    public void addExcludeFolder(VirtualFile file) { excludeFolderUrls.add(file.getUrl()); }

    public List<String> getExcludeFolderUrls() { return excludeFolderUrls; }
}
