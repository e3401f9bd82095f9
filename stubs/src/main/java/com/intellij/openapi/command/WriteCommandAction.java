// Stands in for the IntelliJ Platform's WriteCommandAction: the command just runs.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public final class WriteCommandAction {
    public static void runWriteCommandAction(Project project, Runnable runnable) { runnable.run(); }

    public static void runWriteCommandAction(Project project, String name, String groupId, Runnable runnable, Object... files) { runnable.run(); }
}
