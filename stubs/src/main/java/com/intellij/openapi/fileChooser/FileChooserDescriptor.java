// Stands in for the IntelliJ Platform's FileChooserDescriptor.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    private final boolean chooseFiles;
    private final boolean chooseFolders;
    private String title;

    /**
     * Keeps only chooseFiles and chooseFolders; the other four flags are dropped.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
    }

    public boolean isChooseFiles() { return chooseFiles; }

    public boolean isChooseFolders() { return chooseFolders; }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }
}
