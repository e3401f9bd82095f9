// Stands in for the IntelliJ Platform's ConfigurationTypeUtil: the registered instance of a configuration type.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;

public final class ConfigurationTypeUtil {
    private static final ExtensionPointName<ConfigurationType> EP = ExtensionPointName.create("com.intellij.configurationType");

    private ConfigurationTypeUtil() { }

    public static <T extends ConfigurationType> T findConfigurationType(Class<T> configurationTypeClass) {
        for (ConfigurationType type : EP.getExtensionList())
            if (configurationTypeClass.isInstance(type)) return configurationTypeClass.cast(type);
        throw new IllegalStateException("configuration type " + configurationTypeClass.getName() + " is not registered");
    }
}
