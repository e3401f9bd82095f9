package org.lorvenor.kmp.tools.language.lsp.filetype;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.lorvenor.kmp.tools.language.lsp.listener.ModifyListener;
import org.jetbrains.annotations.NotNull;

/**
 * Registers the plugin’s {@link EtsFileType} for {@code ets} and {@link TsFileType} for {@code ts} with the IDE.
 */
public class EtsFileTypeFactory extends FileTypeFactory {

    @Override
    public void createFileTypes(@NotNull FileTypeConsumer consumer) {
        // Called before either file type is registered.
        ModifyListener.ensureInitialized();
        // Extensions are passed without a leading dot.
        consumer.consume(EtsFileType.INSTANCE, "ets");
        consumer.consume(TsFileType.INSTANCE, "ts");
    }
}
