// Stands in for the IntelliJ Platform's ProjectManager: the projects the stand-in IDE has open.
package com.intellij.openapi.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> open = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() { return INSTANCE; }

    public Project[] getOpenProjects() { return open.toArray(new Project[0]); }

    public Project getDefaultProject() { return open.isEmpty() ? null : open.get(0); }

    public void opened(Project project) { open.add(project); }

    public void closed(Project project) { open.remove(project); }
}
