package org.lorvenor.kmp.tools.language.lsp.config;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.eclipse.lsp4j.Position;

/**
 * Gson adapter for {@link Position}. Encoding always emits {@code line} and {@code character};
 * decoding maps JSON keys explicitly (accepting {@code column} / {@code col} as aliases for
 * {@code character}) so the resulting {@link Position} is always fully populated.
 */
public final class LspPositionTypeAdapter extends TypeAdapter<Position> {
  @Override
  public void write(JsonWriter out, Position value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }
    out.beginObject();
    out.name("line").value(value.getLine());
    out.name("character").value(value.getCharacter());
    out.endObject();
  }

  @Override
  public Position read(JsonReader in) throws IOException {
    Integer line = null;
    Integer character = null;
    Integer columnAlias = null;
    // JSON null decodes to (0, 0), not null, so this adapter never yields a null Position.
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return new Position(0, 0);
    }
    in.beginObject();
    while (in.hasNext()) {
      String name = in.nextName();
      switch (name) {
        case "line" -> line = readInt(in);
        case "character" -> character = readInt(in);
        // When both are present, character wins over column/col whatever the key order.
        case "column", "col" -> columnAlias = readInt(in);
        default -> in.skipValue();
      }
    }
    in.endObject();
    return positionFromParsedFields(line, character, columnAlias);
  }

  /**
   * Maps parsed JSON fields to a {@link Position}. Missing fields default to {@code 0}, and
   * negative values are clamped to {@code 0}.
   */
  private static Position positionFromParsedFields(Integer line, Integer character, Integer columnAlias) {
    int lineVal = (line != null) ? (int) line : 0;
    int charVal;
    if (character != null) {
      charVal = (int) character;
    } else if (columnAlias != null) {
      charVal = (int) columnAlias;
    } else {
      charVal = 0;
    }
    if (lineVal < 0) {
      lineVal = 0;
    }
    if (charVal < 0) {
      charVal = 0;
    }
    return new Position(lineVal, charVal);
  }

  private static int readInt(JsonReader in) throws IOException {
    JsonToken t = in.peek();
    if (t == JsonToken.NULL) {
      in.nextNull();
      return 0;
    }
    if (t == JsonToken.NUMBER) {
      // Fractions are rounded, e.g. 2.5 → 3 and 2.4 → 2. The long-to-int cast wraps values outside
      // the int range.
      return   (int) Math.round(in.nextDouble());
    }
    if (t == JsonToken.STRING) {
      try {
        // Numeric strings like "7" or "7.6" are accepted. Unparsable strings read as 0.
        return (int) Math.round(Double.parseDouble(in.nextString()));
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    // Booleans, objects and arrays are skipped and read as 0.
    in.skipValue();
    return 0;
  }
}
