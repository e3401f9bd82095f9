// Stands in for the IntelliJ Platform's AnActionEvent: the data context, the place and a presentation copy.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final DataContext dataContext;
    private final Presentation presentation;
    private final String place;

    public AnActionEvent(DataContext dataContext, Presentation presentation, String place) {
        this.dataContext = dataContext;
        this.presentation = presentation;
        this.place = place;
    }

    /** The event the IDE makes when [action] is invoked at [place]. */
    public static AnActionEvent createFromAnAction(AnAction action, DataContext dataContext, String place) {
        return new AnActionEvent(dataContext, action.getTemplatePresentation().clone(), place);
    }

    public DataContext getDataContext() { return dataContext; }

    public Presentation getPresentation() { return presentation; }

    public String getPlace() { return place; }

    public Project getProject() { return getData(CommonDataKeys.PROJECT); }

    public <T> T getData(DataKey<T> key) { return dataContext.getData(key); }
}
