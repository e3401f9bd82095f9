/*
 * Picks a file icon by extension in any letter case: ts gets the TypeScript icon and ets gets the
 * ArkTS icon. This happens only for files that pass the plugin-managed check. A null result lets
 * other providers or the default icon apply.
 */
package org.lorvenor.kmp.tools.language.lsp.filetype;

import com.intellij.ide.FileIconProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

import org.lorvenor.kmp.tools.language.util.ArkTsLspFileUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows plugin icons for <strong>{@code .ts}</strong> and <strong>{@code .ets}</strong> files.
 *
 * <p>Icons are not applied when
 * {@link org.lorvenor.kmp.tools.language.util.ArkTsLspFileUtil#isPluginManagedArkTsFileType(VirtualFile)} is false,
 * so other files keep their default icon.
 */
public final class ArkTsFileIconProvider implements FileIconProvider {

    /**
     * Loaded once when the class initializes and shared by all calls.
     */
    private static final Icon ICON_TS = IconLoader.getIcon("/icons/icon_ts.svg", ArkTsFileIconProvider.class);
    private static final Icon ICON_ARKTS = IconLoader.getIcon("/icons/icon_arkts.svg", ArkTsFileIconProvider.class);

    @Override
    @Nullable
    public Icon getIcon(@NotNull VirtualFile file, int flags, @Nullable Project project) {
        if (!ArkTsLspFileUtil.isPluginManagedArkTsFileType(file)) {
            return null;
        }
        // A file with no extension, such as "Makefile", gets no plugin icon.
        String ext = file.getExtension();
        if (ext == null) {
            return null;
        }
        if (ext.equalsIgnoreCase("ts")) {
            return ICON_TS;
        }
        if (ext.equalsIgnoreCase("ets")) {
            return ICON_ARKTS;
        }
        return null;
    }
}
