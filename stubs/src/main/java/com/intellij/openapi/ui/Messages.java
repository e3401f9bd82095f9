// Stands in for the IntelliJ Platform's Messages: dialogs shown are kept for the stand-in IDE.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messages {
    /** Every message dialog shown: "title: message". */
    public static final List<String> SHOWN = new CopyOnWriteArrayList<>();

    public static void showWarningDialog(Project project, String message, String title) { SHOWN.add(title + ": " + message); }

    public static void showErrorDialog(Project project, String message, String title) { SHOWN.add(title + ": " + message); }

    public static void showInfoMessage(Project project, String message, String title) { SHOWN.add(title + ": " + message); }
}
