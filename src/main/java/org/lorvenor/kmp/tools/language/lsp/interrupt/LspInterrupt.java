/*
 * Hooks into LSP JSON traffic to splice locally computed results into server responses. interrupt
 * takes a message that has a method and passes it to ModifyListener, which acts only on didChange.
 * Under a read action it then stores a registry override for a completion or definition request,
 * stores a blank marker for onTypeFormatting, or starts file processing for didOpen. Overrides go
 * into LspContentCache keyed by the request id. mergeContent later reads the message in a buffer,
 * looks up its id and rewrites the buffer in place, so a response is changed only if interrupt
 * first saw a request with the same id.
 */
package org.lorvenor.kmp.tools.language.lsp.interrupt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.lorvenor.kmp.tools.language.lsp.interrupt.cache.LspContentCache;
import org.lorvenor.kmp.tools.language.lsp.interrupt.dto.LspData;
import org.lorvenor.kmp.tools.language.lsp.listener.FileOpenEvent;
import org.lorvenor.kmp.tools.language.lsp.listener.ModifyListener;
import org.lorvenor.kmp.tools.language.lsp.protocol.dto.LspPosition;
import org.lorvenor.kmp.tools.language.lsp.protocol.parser.PositionParser;
import org.lorvenor.kmp.tools.language.lsp.registry.CompletionRegistry;
import org.lorvenor.kmp.tools.language.lsp.registry.DefinitionRegistry;
import org.lorvenor.kmp.tools.language.util.FileWriteUtil;
import org.jetbrains.annotations.Nullable;

public class LspInterrupt {
    private static final Logger LOG = Logger.getInstance(LspInterrupt.class);

    /**
     * Returns without effect for a null or disposed project, for text that isn't a JSON object, or
     * for a message without a method; any later failure is logged at info and swallowed.
     */
    public static void interrupt(Project project, String lspContent) {
        if (project == null || project.isDisposed()) {
            return;
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(lspContent).getAsJsonObject();
        } catch (Exception ignored) {
            return;
        }

        if (!PositionParser.existMethod(json)) {
            return;
        }

        try {
            // filter is given every parsed message and runs outside the read action, which covers
            // only the dispatch below.
            ModifyListener.filter(project, json);
            ReadAction.run(() -> interruptUnderReadAction(project, json));
        } catch (Exception ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
    }

    private static void interruptUnderReadAction(Project project, JsonObject json) {
        // The project can be disposed between the check in interrupt and the start of the read
        // action, so disposal is tested again.
        if (project.isDisposed()) {
            return;
        }
        String jsonMethod = PositionParser.getMethod(json);
        if ("textDocument/completion".equals(jsonMethod)) {
            cacheCompletionOverrideIfPresent(project, json, jsonMethod);
        } else if ("textDocument/definition".equals(jsonMethod)) {
            cacheDefinitionOverrideIfPresent(project, json, jsonMethod);
        } else if ("textDocument/didOpen".equals(jsonMethod)) {
            openFileOnDidOpen(project, json);
        } else if ("textDocument/onTypeFormatting".equals(jsonMethod)) {
            clearOnTypeFormattingCache(json, jsonMethod);
        }
    }

    private static void cacheCompletionOverrideIfPresent(Project project, JsonObject json, String jsonMethod) {
        // Only requests carrying an id are cached, since mergeContent finds the override by that
        // id; without a uri no lookup is made, and a null lookup stores nothing, so the response
        // stays as the server sent it.
        if (!PositionParser.existId(json)) {
            return;
        }
        LspPosition lspPosition = PositionParser.parse(json);
        String registered = lspPosition.uri != null
                ? CompletionRegistry.lookup(project, lspPosition)
                : null;
        if (registered != null) {
            LspContentCache.set(PositionParser.getId(json), jsonMethod, registered);
        }
    }

    private static void cacheDefinitionOverrideIfPresent(Project project, JsonObject json, String jsonMethod) {
        if (!PositionParser.existId(json)) {
            return;
        }
        LspPosition lspPosition = PositionParser.parse(json);
        FileWriteUtil.log("lspPosition: " + lspPosition);
        String registered = lspPosition.uri != null
                ? DefinitionRegistry.lookup(project, lspPosition)
                : null;
        if (registered != null) {
            LspContentCache.set(PositionParser.getId(json), jsonMethod, registered);
        }
    }

    /**
     * Malformed params, such as a non-object params or a non-string uri, throw inside the try and
     * are logged instead of reaching the caller.
     */
    private static void openFileOnDidOpen(Project project, JsonObject json) {
        try {
            String uri = extractDidOpenTextDocumentUri(json);
            if (uri == null) {
                return;
            }
            FileOpenEvent.execute(project, uri);
        } catch (Exception ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
    }

    @Nullable
    private static String extractDidOpenTextDocumentUri(JsonObject json) {
        JsonObject params = json.getAsJsonObject("params");
        if (params == null) {
            return null;
        }
        JsonObject textDocument = params.getAsJsonObject("textDocument");
        if (textDocument == null || !textDocument.has("uri")) {
            return null;
        }
        return textDocument.get("uri").getAsString();
    }

    private static void clearOnTypeFormattingCache(JsonObject json, String jsonMethod) {
        if (!PositionParser.existId(json)) {
            return;
        }
        // A null data entry still marks the id, so mergeContent replaces that response's result
        // with an empty array.
        LspContentCache.set(PositionParser.getId(json), jsonMethod, null);
    }

    /**
     * Decodes the buffer as UTF-8 and, if an entry exists for its id, rewrites it. Completion
     * appends the cached array to result.items, so 3 server items plus 2 cached ones become 5;
     * definition replaces result with the cached JSON; onTypeFormatting sets result to an empty
     * array. With no entry the buffer is left as it was.
     */
    public static void mergeContent(ByteArrayOutputStream buffer) {
        String message = buffer.toString(StandardCharsets.UTF_8);

        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();

            String id = PositionParser.getId(json);
            LspData lspData = LspContentCache.get(id);
            if (lspData == null) {
                return;
            }

            String jsonMethod = lspData.method;
            String cachedData = lspData.data;

            if ("textDocument/completion".equals(jsonMethod)) {
                JsonArray lspItems = PositionParser.getResult(json).getAsJsonArray("items");
                JsonArray mocks = JsonParser.parseString(cachedData).getAsJsonArray();
                lspItems.addAll(mocks);
                // All parsing happens before reset, so a missing items array or unparseable cached
                // data throws while the original bytes are still in the buffer.
                buffer.reset();
                buffer.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("textDocument/definition".equals(jsonMethod)) {
                json.add("result", JsonParser.parseString(cachedData));
                buffer.reset();
                buffer.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("textDocument/onTypeFormatting".equals(jsonMethod)) {
                json.add("result", new JsonArray());
                buffer.reset();
                buffer.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
    }
}
