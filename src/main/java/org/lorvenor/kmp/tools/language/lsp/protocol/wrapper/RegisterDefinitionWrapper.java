/*
 * Packages a registry Entry as a JSON-RPC 2.0 notification with method custom/registerDefinition.
 * Its params tie a reference range in one file to a one-character definition range in another.
 * wrap normalizes both paths and delegates to the builder. Any exception inside is logged at info
 * level and turned into a null return, so callers must check for null.
 */
package org.lorvenor.kmp.tools.language.lsp.protocol.wrapper;

import com.google.gson.JsonObject;
import com.intellij.openapi.diagnostic.Logger;

import java.io.File;

import org.lorvenor.kmp.tools.language.lsp.registry.dto.Entry;

public class RegisterDefinitionWrapper {

    private static final Logger LOG = Logger.getInstance(RegisterDefinitionWrapper.class);

    public static JsonObject wrap(Entry entry) {

        try {

            String refUri = normalizeFileUri(entry.refPath);

            String defUri = normalizeFileUri(entry.defPath);

            return buildRegisterDefinitionNotification(entry, refUri, defUri);

        } catch (Exception e) {

            LOG.info(String.valueOf(e.getMessage()));

            return null;
        }
    }

    private static String normalizeFileUri(String path) {

        String uri = (path == null) ? "" : path;

        if (path != null && !uri.startsWith("file://")) {

            uri = "file://" + new File(uri).getAbsolutePath().replace("\\", "/");
        }

        if (!uri.isEmpty() && !uri.startsWith("file:///")) {

            uri = "file:///" + uri.replaceFirst("^file://", "");
        }

        return uri;
    }

    private static JsonObject buildRegisterDefinitionNotification(Entry entry,
                                                                  String refUri,
                                                                  String defUri) {

        JsonObject textDocument = new JsonObject();

        textDocument.addProperty("uri", refUri);

        JsonObject refStart = new JsonObject();

        refStart.addProperty("line", entry.refRow);
        refStart.addProperty("character", entry.refCol);

        JsonObject refEnd = new JsonObject();

        refEnd.addProperty("line", entry.refRow);
        // The reference end is the start plus refWidth, so refCol 2 with refWidth 3 gives a range
        // from 2 to 5.
        refEnd.addProperty("character", entry.refCol + entry.refWidth);

        JsonObject refRange = new JsonObject();

        refRange.add("start", refStart);
        refRange.add("end", refEnd);

        JsonObject definition = new JsonObject();

        definition.addProperty("uri", defUri);

        JsonObject defStart = new JsonObject();

        defStart.addProperty("line", entry.defRow);
        defStart.addProperty("character", entry.defCol);

        JsonObject defEnd = new JsonObject();

        defEnd.addProperty("line", entry.defRow);
        // The definition range is a single character wide, from defCol to defCol + 1.
        defEnd.addProperty("character", entry.defCol + 1);

        JsonObject defRange = new JsonObject();

        defRange.add("start", defStart);
        defRange.add("end", defEnd);

        definition.add("range", defRange);

        JsonObject params = new JsonObject();

        params.add("textDocument", textDocument);
        params.add("range", refRange);
        params.add("definition", definition);

        // No id is added, which marks the message as a notification that expects no response, and
        // BaseParser.existId reports false for it. The method string must stay equal to
        // BaseParser.METHOD_REGISTER_DEFINITION, which holds the same literal.
        JsonObject notification = new JsonObject();

        notification.addProperty("jsonrpc", "2.0");
        notification.addProperty("method", "custom/registerDefinition");
        notification.add("params", params);

        return notification;
    }
}
