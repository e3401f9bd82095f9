/*
 * Application-wide service that persists the two SDK paths to EtsSettingsData.xml through the
 * platform's state mechanism. The setters store the raw strings, while the getters and loadState
 * pass them through Constant's resolve methods, so callers read the resolved value. A fresh State
 * starts with Constant's defaults.
 */
package org.lorvenor.kmp.tools.language.lsp.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;

import org.lorvenor.kmp.tools.language.global.Constant;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
@com.intellij.openapi.components.State(
    name = "EtsSettingsData",
    storages = @Storage("EtsSettingsData.xml")
)
public final class EtsSettingsData implements PersistentStateComponent<EtsSettingsData.State> {
    private State myState = new State();
    
    /**
     * The platform serializes this bean through its public getter and setter pairs.
     */
    public static class State {
        private String tsSdkPath = Constant.getDefaultTsSdkPath();
        private String ohSdkPath = Constant.getDefaultOhSdkPath();

        public String getTsSdkPath() {
            return tsSdkPath;
        }
        public void setTsSdkPath(String tsSdkPath) {
            this.tsSdkPath = tsSdkPath;
        }
        public String getOhSdkPath() {
            return ohSdkPath;
        }
        public void setOhSdkPath(String ohSdkPath) {
            this.ohSdkPath = ohSdkPath;
        }
    }
    
    /**
     * Returns the single application-level instance held by the platform's service container.
     */
    public static EtsSettingsData getInstance() {
        return ApplicationManager.getApplication().getService(EtsSettingsData.class);
    }
    
    @Nullable
    @Override
    public State getState() {
        // Returns the live state object, so the platform saves whatever the setters last stored.
        return myState;
    }
    
    @Override
    public void loadState(@NotNull State state) {
        myState = state;
        // Resolve the stored paths on load
        myState.setTsSdkPath(Constant.resolveTsSdkPath(myState.getTsSdkPath(), null));
        myState.setOhSdkPath(Constant.resolveOhSdkPath(myState.getOhSdkPath(), null));
    }
    
    /**
     * The path is resolved on every read with a null second argument, and the stored value itself
     * is left unchanged.
     */
    public String getTsSdkPath() {
        return Constant.resolveTsSdkPath(myState.getTsSdkPath(), null);
    }
    
    public void setTsSdkPath(String tsSdkPath) {
        myState.setTsSdkPath(tsSdkPath);
    }
    
    public String getOhSdkPath() {
        return Constant.resolveOhSdkPath(myState.getOhSdkPath(), null);
    }
    
    public void setOhSdkPath(String ohSdkPath) {
        myState.setOhSdkPath(ohSdkPath);
    }
}
