/*
 * Backs the ETS settings page. createComponent builds the EtsSettingsWindow, reset copies the
 * stored paths into it, and isModified compares its text with the stored values. apply writes the
 * values back and restarts the language servers. The window field is set only between
 * createComponent and disposeUIResources, so the other methods rely on the platform calling them
 * within that span.
 */
package org.lorvenor.kmp.tools.language.lsp.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.NlsContexts;

import javax.swing.JComponent;

import org.lorvenor.kmp.tools.language.global.Constant;
import org.lorvenor.kmp.tools.language.lsp.config.EtsLspProjectService;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public class EtsSettingsConfigurable implements Configurable {
    private EtsSettingsWindow settingsWindow;
    
    @NlsContexts.ConfigurableName
    @Override
    public String getDisplayName() {
        return "ETS Language Server";
    }
    
    @Nullable
    @Override
    public JComponent createComponent() {
        settingsWindow = new EtsSettingsWindow();
        return settingsWindow.getPanel();
    }
    
    @Override
    public boolean isModified() {
        EtsSettingsData settings = EtsSettingsData.getInstance();
        // The comparison uses the values returned by the resolving getters, so the page counts as
        // modified whenever the typed text differs from that returned value, not only from the raw
        // stored string.
        return !settingsWindow.getTsSdkPath().equals(settings.getTsSdkPath()) ||
               !settingsWindow.getOhSdkPath().equals(settings.getOhSdkPath());
    }
    
    @Override
    public void apply() throws ConfigurationException {
        EtsSettingsData settings = EtsSettingsData.getInstance();

        String tsSdkPath = settingsWindow.getTsSdkPath();
        String ohSdkPath = settingsWindow.getOhSdkPath();
        // A blank or null field falls back to the default path instead of storing an empty string.
        if (tsSdkPath == null || tsSdkPath.trim().isEmpty()) {
            tsSdkPath = Constant.getDefaultTsSdkPath();
        }
        if (ohSdkPath == null || ohSdkPath.trim().isEmpty()) {
            ohSdkPath = Constant.getDefaultOhSdkPath();
        }

        settings.setTsSdkPath(tsSdkPath);
        settings.setOhSdkPath(ohSdkPath);
        
        // Restart the language server of every open project so the new paths take effect
        for (Project p : ProjectManager.getInstance().getOpenProjects()) {
            if (p.isDefault() || p.isDisposed()) continue;
            EtsLspProjectService.getInstance(p).restartLanguageServer();
        }
    }
    
    @Override
    public void reset() {
        EtsSettingsData settings = EtsSettingsData.getInstance();
        settingsWindow.setTsSdkPath(settings.getTsSdkPath());
        settingsWindow.setOhSdkPath(settings.getOhSdkPath());
    }
    
    @Override
    public void disposeUIResources() {
        settingsWindow = null;
    }
}
