// Stands in for the IntelliJ Platform's SettingsEditor: a run configuration's editor (reset from, apply to).
package com.intellij.openapi.options;

import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> {
    private JComponent component;

    protected abstract void resetEditorFrom(Settings s);

    protected abstract void applyEditorTo(Settings s) throws ConfigurationException;

    protected abstract JComponent createEditor();

    public final JComponent getComponent() {
        if (component == null) component = createEditor();
        return component;
    }

    public final void resetFrom(Settings s) {
        getComponent();
        resetEditorFrom(s);
    }

    public final void applyTo(Settings s) throws ConfigurationException {
        getComponent();
        applyEditorTo(s);
    }
}
