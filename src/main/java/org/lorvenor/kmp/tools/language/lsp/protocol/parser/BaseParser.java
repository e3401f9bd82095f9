/*
 * Shared helpers for inspecting JSON-RPC messages held as Gson objects. The constants name the
 * message keys and the method strings handled here, the exist checks test whether a key is
 * present, and the getters read that key's value.
 */
package org.lorvenor.kmp.tools.language.lsp.protocol.parser;

import com.google.gson.JsonObject;

public class BaseParser {

    public static final String KEY_ID = "id";

    public static final String KEY_METHOD = "method";

    public static final String KEY_RESULT = "result";

    public static final String KEY_RESULT_ITEMS = "items";

    public static final String METHOD_COMPLETION = "textDocument/completion";

    public static final String METHOD_DEFINITION = "textDocument/definition";

    public static final String METHOD_DID_OPEN = "textDocument/didOpen";

    public static final String METHOD_REGISTER_DEFINITION = "custom/registerDefinition";

    public static final String METHOD_DID_CHANGE = "textDocument/didChange";

    public static final String METHOD_ON_TYPE_FORMATTING = "textDocument/onTypeFormatting";

    public static boolean existId(JsonObject json) {

        return json.has(KEY_ID);
    }

    public static boolean existMethod(JsonObject json) {

        return json.has(KEY_METHOD);
    }

    public static boolean existResult(JsonObject json) {

        return json.has(KEY_RESULT);
    }

    /**
     * Requires the method key to be present, because getMethod reads it without a guard, so call
     * existMethod first for messages that may lack one; name must not be null.
     */
    public static boolean equalsMethod(JsonObject json, String name) {

        return name.equals(getMethod(json));
    }

    public static String getId(JsonObject json) {

        return json.get(KEY_ID).getAsString();
    }

    public static String getMethod(JsonObject json) {

        return json.get(KEY_METHOD).getAsString();
    }

    /**
     * Only valid when result holds a JSON object; if result is an array or a primitive, Gson
     * throws instead of converting it.
     */
    public static JsonObject getResult(JsonObject json) {

        return json.get(KEY_RESULT).getAsJsonObject();
    }
}
