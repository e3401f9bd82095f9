/*
 * Singleton file type for .ets sources, bound to the shared EtsLanguage. getName gives the
 * internal name, and the other methods give user-facing text, the default extension and the icon.
 */
package org.lorvenor.kmp.tools.language.lsp.filetype;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * File-type descriptor for <strong>ArkTS</strong> {@code .ets} sources.
 *
 * @see TsFileType
 * @see EtsFileTypeFactory
 * @see EtsLanguage for language id {@code "ets"}
 */

public class EtsFileType extends LanguageFileType {
    /**
     * The private constructor makes this the only instance; EtsFileTypeFactory registers it for
     * "ets".
     */
    public static final EtsFileType INSTANCE = new EtsFileType();

    private EtsFileType() {
        super(EtsLanguage.INSTANCE);
    }

    @NotNull
    @Override
    public String getName() {
        return "ETS File";
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return "ArkTS (.ets)";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "ETS language file";
    }

    @NotNull
    @Override
    public String getDefaultExtension() {
        return "ets";
    }

    @Override
    @Nullable
    public Icon getIcon() {
        // Asks IconLoader for the icon on every call, using the same resource path as
        // ArkTsFileIconProvider's ArkTS icon.
        return IconLoader.getIcon("/icons/icon_arkts.svg", EtsFileType.class);
    }
}
