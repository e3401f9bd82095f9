// Stands in for Android Studio's WizardModel.
package com.android.tools.idea.wizard.model;

public abstract class WizardModel {
    protected abstract void handleFinished();
}
