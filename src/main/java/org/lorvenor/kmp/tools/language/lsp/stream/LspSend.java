/*
 * Turns a registry Entry into a JSON-RPC body through RegisterDefinitionWrapper and hands it to
 * LspOutputStream.sendToLsp, which adds the Content-Length framing.
 */
package org.lorvenor.kmp.tools.language.lsp.stream;

import com.google.gson.JsonObject;
import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.lorvenor.kmp.tools.language.lsp.protocol.wrapper.RegisterDefinitionWrapper;
import org.lorvenor.kmp.tools.language.lsp.registry.dto.Entry;

public class LspSend {

    private static final Logger LOG = Logger.getInstance(LspSend.class);

    /**
     * 将 {@link Entry} 经 {@link RegisterDefinitionWrapper} 包装为 JSON，并通过
     * {@link LspOutputStream#sendToLsp(byte[])} 写入原始 LSP 输出流。
     * 包装结果为 null 时不发送；写出异常时只记录日志。
     */
    public static void send(Entry entry) {
        try {
            JsonObject json = RegisterDefinitionWrapper.wrap(entry);
            if (json != null) {
                // Encoding as UTF-8 here makes the byte length that sendToLsp puts in the header
                // match the bytes written.
                byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
                LspOutputStream.sendToLsp(body);
            }
        } catch (IOException e) {
            LOG.info(String.valueOf(e.getMessage()));
        }
    }
}
