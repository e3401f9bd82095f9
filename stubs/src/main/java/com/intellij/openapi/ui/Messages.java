// Stands in for the IntelliJ Platform's Messages: a dialog is not modal here; what it shows is kept, answered OK.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messages {
    /** Every message dialog shown, as "title: message". */
    public static final List<String> SHOWN = new CopyOnWriteArrayList<>();

    public static void showErrorDialog(Project project, String message, String title) { SHOWN.add("[error] " + title + ": " + message); }

    public static void showErrorDialog(String message, String title) { showErrorDialog(null, message, title); }

    public static void showWarningDialog(Project project, String message, String title) { SHOWN.add("[warning] " + title + ": " + message); }
}
