// Stands in for the IntelliJ Platform's DaemonCodeAnalyzer: restart runs the registered local inspections of
// the file's language and keeps their problems for the file.
package com.intellij.codeInsight.daemon;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DaemonCodeAnalyzer {
    private final Map<VirtualFile, List<ProblemDescriptor>> problems = new ConcurrentHashMap<>();

    public DaemonCodeAnalyzer(Project project) { }

    public static DaemonCodeAnalyzer getInstance(Project project) { return project.getService(DaemonCodeAnalyzer.class); }

    /**
     * Runs the inspections at once on the calling thread and replaces the file's stored problems,
     * whereas the platform only schedules highlighting.
     */
    public void restart(PsiFile file) {
        if (file == null || file.getVirtualFile() == null) return;
        List<ProblemDescriptor> found = new ArrayList<>();
        for (LocalInspectionTool tool : ExtensionPointName.<LocalInspectionTool>create("com.intellij.localInspection:" + file.getLanguage().getID()).getExtensionList()) {
            ProblemsHolder holder = new ProblemsHolder(file);
            tool.buildVisitor(holder, true).visitFile(file);
            found.addAll(holder.getResults());
        }
        problems.put(file.getVirtualFile(), found);
    }

    /**
     * Does nothing, whereas the platform restarts highlighting for all files.
     */
    public void restart() { }

    public List<ProblemDescriptor> getProblems(VirtualFile file) { return problems.getOrDefault(file, List.of()); }
}
