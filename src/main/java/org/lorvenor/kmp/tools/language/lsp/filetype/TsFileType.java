/*
 * Singleton file type for .ts sources, bound to the same EtsLanguage as EtsFileType rather than to
 * a separate language. It supplies the internal name, user-facing text, default extension and
 * icon.
 */
package org.lorvenor.kmp.tools.language.lsp.filetype;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * File-type descriptor for <strong>{@code .ts}</strong> sources handled with the ArkTS toolchain.
 *
 * @see EtsFileTypeFactory
 * @see EtsFileType
 * @see ArkTsFileIconProvider
 */

public class TsFileType extends LanguageFileType {
    /**
     * The private constructor makes this the only instance; EtsFileTypeFactory registers it for
     * "ts".
     */
    public static final TsFileType INSTANCE = new TsFileType();

    private TsFileType() {
        // Shares the language object with EtsFileType, so both file types report the same
        // Language.
        super(EtsLanguage.INSTANCE);
    }

    @NotNull
    @Override
    public String getName() {
        return "TypeScript File";
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return "TypeScript (.ts)";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "TypeScript language file (ArkTS toolchain)";
    }

    @NotNull
    @Override
    public String getDefaultExtension() {
        return "ts";
    }

    @Override
    @Nullable
    public Icon getIcon() {
        // Asks IconLoader for the icon on every call, using the same resource path as
        // ArkTsFileIconProvider's TypeScript icon.
        return IconLoader.getIcon("/icons/icon_ts.svg", TsFileType.class);
    }
}
