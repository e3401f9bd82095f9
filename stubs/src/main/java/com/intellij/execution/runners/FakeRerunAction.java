// Stands in for the IntelliJ Platform's Rerun action (id "Rerun"): starts the last run or debug again.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class FakeRerunAction extends AnAction {
    public FakeRerunAction() { super("Rerun"); }

    @Override public void update(AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(e.getProject() != null && ExecutionManager.getInstance(e.getProject()).getLastEnvironment() != null);
    }

    @Override public void actionPerformed(AnActionEvent e) {
        ExecutionManager manager = ExecutionManager.getInstance(e.getProject());
        try {
            // Reruns the project's last environment; the platform's Rerun uses the selected run
            // tab's environment.
            manager.execute(manager.getLastEnvironment());
        } catch (ExecutionException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
