// Stands in for the IntelliJ Platform's EditorNotifications: on update, asks every registered
// EditorNotificationProvider for the banners of the files open in editors, and keeps them.
package com.intellij.ui;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import javax.swing.JComponent;

public class EditorNotifications {
    public static final ExtensionPointName<EditorNotificationProvider> EP_NAME = ExtensionPointName.create("com.intellij.editorNotificationProvider");

    private final Project project;
    private final Map<VirtualFile, List<JComponent>> banners = new ConcurrentHashMap<>();

    public EditorNotifications(Project project) { this.project = project; }

    public static EditorNotifications getInstance(Project project) { return project.getService(EditorNotifications.class); }

    /**
     * Runs synchronously and only for the file's selected editor, keeping the banners in a map;
     * the platform updates asynchronously and adds the panels to the file's editors.
     */
    public void updateNotifications(VirtualFile file) {
        FileEditorManager editors = FileEditorManager.getInstance(project);
        FileEditor editor = editors.getSelectedEditor(file);
        if (editor == null) {
            banners.remove(file);
            return;
        }
        List<JComponent> panels = new ArrayList<>();
        for (EditorNotificationProvider provider : EP_NAME.getExtensionList()) {
            Function<? super FileEditor, ? extends JComponent> data = provider.collectNotificationData(project, file);
            JComponent panel = data == null ? null : data.apply(editor);
            if (panel != null) panels.add(panel);
        }
        banners.put(file, panels);
    }

    public void updateAllNotifications() {
        for (VirtualFile file : FileEditorManager.getInstance(project).getOpenFiles()) updateNotifications(file);
    }

    /** The banners shown above the file's editor since the last update. */
    public List<JComponent> getBanners(VirtualFile file) { return banners.getOrDefault(file, List.of()); }
}
