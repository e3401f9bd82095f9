// Stands in for the IntelliJ Platform's ApplicationManager.
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static volatile Application application;

    public static Application getApplication() {
        if (application == null) {
            synchronized (ApplicationManager.class) {
                // Made here on demand, unlike the platform.
                if (application == null) application = new Application();
            }
        }
        return application;
    }
}
