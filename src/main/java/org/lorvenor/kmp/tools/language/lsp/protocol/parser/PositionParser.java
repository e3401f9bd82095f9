/*
 * Extracts the cursor position from a request by reading params.textDocument.uri and
 * params.position.line and character into an LspPosition. Any absent part falls back to a null URI
 * or a zero coordinate, so the method never returns null.
 */
package org.lorvenor.kmp.tools.language.lsp.protocol.parser;

import com.google.gson.JsonObject;
import com.intellij.openapi.diagnostic.Logger;

import org.lorvenor.kmp.tools.language.lsp.protocol.dto.LspPosition;

public class PositionParser extends BaseParser {

    private static final Logger LOG = Logger.getInstance(PositionParser.class);

    public static LspPosition parse(JsonObject json) {

        String uri = null;

        int line = 0, character = 0;

        try {

            JsonObject params = json.getAsJsonObject("params");

            if (params != null) {

                JsonObject textDocument = params.getAsJsonObject("textDocument");

                if (textDocument != null && textDocument.has("uri")) {

                    uri = textDocument.get("uri").getAsString();
                }

                JsonObject pos = params.getAsJsonObject("position");

                if (pos != null) {

                    line = pos.has("line") ? pos.get("line").getAsInt() : 0;

                    character = pos.has("character") ? pos.get("character").getAsInt() : 0;
                }
            }

        } catch (Exception ignored) {

            // Gson throws when a field has an unexpected type, such as params being an array. The
            // error is logged and parsing stops at that point.
            LOG.info(String.valueOf(ignored.getMessage()));
        }

        // Keeps whatever values were read before any failure.
        return new LspPosition(uri, line, character);
    }
}
