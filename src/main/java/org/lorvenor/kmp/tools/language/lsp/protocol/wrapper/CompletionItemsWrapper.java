/*
 * Serializes completion candidates into a JSON array of completion items, one item per
 * CrossPosition entry in list order. wrap normalizes the request URI once and bundles it with the
 * cursor line, column and typed prefix into a context that every item shares. appendCompletionItem
 * then builds each item, using buildPlainTextEdit for the edit that replaces the prefix and
 * buildOriginalPayload for a nested copy of that edit plus the definition URI under data. An empty
 * entry list yields "[]".
 */
package org.lorvenor.kmp.tools.language.lsp.protocol.wrapper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;

public class CompletionItemsWrapper {

    public static String wrap(String uri, int rangeLine, int rangeCol, String prefix, List<CrossPosition> entries) {

        String fileUri = normalizeToFileUri(uri);

        JsonArray items = new JsonArray();

        CompletionWireContext ctx = new CompletionWireContext(fileUri, rangeLine, rangeCol, prefix);

        for (CrossPosition e : entries) {

            appendCompletionItem(items, ctx, e);
        }

        return items.toString();
    }

    private static String normalizeToFileUri(String uri) {

        String fileUri = (uri == null) ? "" : uri;

        if (uri != null && !fileUri.startsWith("file://")) {

            fileUri = "file://" + new File(fileUri).getAbsolutePath().replace("\\", "/");
        }

        if (!fileUri.isEmpty() && !fileUri.startsWith("file:///")) {

            fileUri = "file:///" + fileUri.replaceFirst("^file://", "");
        }

        return fileUri;
    }

    private static void appendCompletionItem(JsonArray items,
                                             CompletionWireContext ctx,
                                             CrossPosition e) {

        JsonObject item = new JsonObject();

        item.addProperty("label", e.str);
        // Every item carries the same kind and the same sortText, so neither value sets one
        // candidate apart from another.
        item.addProperty("kind", 6);
        item.addProperty("sortText", "0");

        JsonArray commitChars = new JsonArray();

        // Typing any of these characters accepts the selected item before the character itself is
        // entered.
        for (String ch : new String[]{".", ",", ";", "("}) commitChars.add(ch);

        item.add("commitCharacters", commitChars);
        // Format 1 marks newText as plain text, so the label is inserted literally, with no
        // snippet placeholders.
        item.addProperty("insertTextFormat", 1);

        int prefixLen = (ctx.prefix != null) ? ctx.prefix.length() : 0;

        // The edit starts where the typed prefix began. With the cursor at column 12 and prefix
        // "pri", it covers columns 9 to 12 and replaces "pri" with the label. A null prefix counts
        // as empty, which gives a zero-width insert at the cursor.
        int replaceStartCol = ctx.rangeCol - prefixLen;

        JsonObject textEdit = buildPlainTextEdit(ctx.rangeLine, replaceStartCol, ctx.rangeCol, e.str);

        item.add("textEdit", textEdit);

        JsonObject data = new JsonObject();

        data.addProperty("uri", ctx.fileUri);

        // The definition URI gets the same normalization as the request URI; a null entry URI
        // becomes an empty string.
        String defUri = normalizeToFileUri(e.uri);

        JsonObject original = buildOriginalPayload(new OriginalPayloadContext(ctx.rangeLine, replaceStartCol, ctx.rangeCol, e.str, defUri, e.uri));

        data.add("original", original);
        // pluginIndex here and offset in the nested data are fixed at 0 for every item.
        data.addProperty("pluginIndex", 0);
        data.addProperty("embeddedDocumentUri", defUri);
        item.add("data", data);

        items.add(item);
    }

    private static JsonObject buildPlainTextEdit(int rangeLine, int replaceStartCol, int rangeCol, String newText) {

        JsonObject rangeStart = new JsonObject();

        rangeStart.addProperty("line", rangeLine);
        rangeStart.addProperty("character", replaceStartCol);

        JsonObject rangeEnd = new JsonObject();

        rangeEnd.addProperty("line", rangeLine);
        rangeEnd.addProperty("character", rangeCol);

        JsonObject textEditRange = new JsonObject();

        textEditRange.add("start", rangeStart);
        textEditRange.add("end", rangeEnd);

        JsonObject textEdit = new JsonObject();

        textEdit.add("range", textEditRange);
        textEdit.addProperty("newText", newText);

        return textEdit;
    }

    /**
     * Builds the nested copy stored under data.original. It holds the edit with identical insert
     * and replace ranges, both spanning from the prefix start up to the cursor, alongside the
     * definition URI, a file name, and the label as originalItem.name.
     */
    private static JsonObject buildOriginalPayload(OriginalPayloadContext c) {

        JsonObject original = new JsonObject();

        JsonObject originalTextEdit = new JsonObject();

        JsonObject insertStart = new JsonObject();

        insertStart.addProperty("line", c.rangeLine);
        insertStart.addProperty("character", c.replaceStartCol);

        JsonObject insertEnd = new JsonObject();

        insertEnd.addProperty("line", c.rangeLine);
        insertEnd.addProperty("character", c.rangeCol);

        JsonObject insert = new JsonObject();

        insert.add("start", insertStart);
        insert.add("end", insertEnd);

        originalTextEdit.add("insert", insert);

        JsonObject replaceStart = new JsonObject();

        replaceStart.addProperty("line", c.rangeLine);
        replaceStart.addProperty("character", c.replaceStartCol);

        JsonObject replaceEnd = new JsonObject();

        replaceEnd.addProperty("line", c.rangeLine);
        replaceEnd.addProperty("character", c.rangeCol);

        JsonObject replace = new JsonObject();

        replace.add("start", replaceStart);
        replace.add("end", replaceEnd);

        originalTextEdit.add("replace", replace);
        originalTextEdit.addProperty("newText", c.newText);

        original.add("textEdit", originalTextEdit);

        JsonObject originalData = new JsonObject();

        originalData.addProperty("uri", c.defUri);

        originalData.addProperty("fileName",
                (c.rawUriForFileName != null)
                        ? c.rawUriForFileName.replace("file://", "").replace("file:///", "")
                        : "");

        originalData.addProperty("offset", 0);

        JsonObject originalItem = new JsonObject();

        originalItem.addProperty("name", c.newText);
        originalData.add("originalItem", originalItem);

        original.add("data", originalData);

        return original;
    }

    /**
     * Per-call values shared by every item of one wrap call: the normalized request URI, the
     * cursor line and column, and the typed prefix.
     */
    private static final class CompletionWireContext {

        private final String fileUri;

        private final int rangeLine;

        private final int rangeCol;

        private final String prefix;

        private CompletionWireContext(String fileUri, int rangeLine, int rangeCol, String prefix) {

            this.fileUri = fileUri;
            this.rangeLine = rangeLine;
            this.rangeCol = rangeCol;
            this.prefix = prefix;
        }
    }

    /**
     * Per-item values for buildOriginalPayload; rawUriForFileName is the entry URI before
     * normalization and is used only to derive the file name.
     */
    private static final class OriginalPayloadContext {

        private final int rangeLine;

        private final int replaceStartCol;

        private final int rangeCol;

        private final String newText;

        private final String defUri;

        private final String rawUriForFileName;

        private OriginalPayloadContext(int rangeLine,
                                         int replaceStartCol,
                                         int rangeCol,
                                         String newText,
                                         String defUri,
                                         String rawUriForFileName) {

            this.rangeLine = rangeLine;
            this.replaceStartCol = replaceStartCol;
            this.rangeCol = rangeCol;
            this.newText = newText;
            this.defUri = defUri;
            this.rawUriForFileName = rawUriForFileName;
        }
    }
}
