package org.lorvenor.kmp.tools.language.lsp.protocol.wrapper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

import org.lorvenor.kmp.tools.language.lsp.registry.dto.Entry;

public class DefinitionWrapper {

    public static String wrap(Entry entry) {

        // A null defPath yields an empty targetUri rather than a file URI built from the working
        // directory.
        String targetUri = (entry.defPath == null) ? "" : entry.defPath;

        if (entry.defPath != null && !targetUri.startsWith("file://")) {

            targetUri = "file://" + new File(targetUri).getAbsolutePath().replace("\\", "/");
        }

        if (!targetUri.isEmpty() && !targetUri.startsWith("file:///")) {

            targetUri = "file:///" + targetUri.replaceFirst("^file://", "");
        }

        JsonObject link = new JsonObject();

        link.addProperty("targetUri", targetUri);

        JsonObject defStart = new JsonObject();

        defStart.addProperty("line", entry.defRow);
        defStart.addProperty("character", entry.defCol);

        JsonObject defEnd = new JsonObject();

        defEnd.addProperty("line", entry.defRow);
        // The definition end is one past its start, so defCol 7 gives a range from 7 to 8.
        defEnd.addProperty("character", entry.defCol + 1);

        JsonObject defRange = new JsonObject();

        defRange.add("start", defStart);
        defRange.add("end", defEnd);

        link.add("targetRange", defRange);
        // Both target fields point to the same JsonObject, and Gson writes it out twice with
        // identical content.
        link.add("targetSelectionRange", defRange);

        JsonObject origStart = new JsonObject();

        origStart.addProperty("line", entry.refRow);
        origStart.addProperty("character", entry.refCol);

        JsonObject origEnd = new JsonObject();
        origEnd.addProperty("line", entry.refRow);
        // The origin range spans the reference width: refCol 4 with refWidth 6 gives a range from
        // 4 to 10.
        origEnd.addProperty("character", entry.refCol + entry.refWidth);

        JsonObject origRange = new JsonObject();

        origRange.add("start", origStart);
        origRange.add("end", origEnd);

        link.add("originSelectionRange", origRange);

        JsonArray result = new JsonArray();

        result.add(link);

        return result.toString();
    }
}
