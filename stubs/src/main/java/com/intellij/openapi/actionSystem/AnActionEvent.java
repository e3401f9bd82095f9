// Stands in for the IntelliJ Platform's AnActionEvent: the data context of an invocation.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import java.util.Map;

public class AnActionEvent {
    private final Map<String, Object> data;
    private final Presentation presentation = new Presentation();

    public AnActionEvent(Map<String, Object> data) { this.data = data; }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataKey<T> key) { return (T) data.get(key.getName()); }

    public Project getProject() { return getData(CommonDataKeys.PROJECT); }

    public Presentation getPresentation() { return presentation; }
}
