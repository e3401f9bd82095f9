/*
 * Extracts the names a TypeScript declaration file exports as "export const" or "export function",
 * recording each with its zero-based line and the column where the name begins. Results are cached
 * per file path and reused while the file's FileInfo equals the one stored with them.
 */
package org.lorvenor.kmp.tools.language.cross.parser;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorvenor.kmp.tools.language.cross.cache.ItemCache;
import org.lorvenor.kmp.tools.language.cross.dto.fileinfo.FilePosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.util.FileWriteUtil;
import org.lorvenor.kmp.tools.language.util.dto.FileInfo;

public class DtsParser extends BaseParser {
    private static final Logger LOG = Logger.getInstance(DtsParser.class);
    /**
     * For "export const add: (a: number) => number;" group 1 is "add", starting at column 13.
     */
    private static final Pattern DTS_EXPORT_CONST =
            Pattern.compile("export\\s+(?:const|function)\\s+([a-zA-Z_][a-zA-Z0-9_]*)");
    private static final ItemCache<FilePosition<CrossPosition>> CACHE = new ItemCache<>();

    /**
     * 解析 dts，获取函数表
     */
    public static List<CrossPosition> getFunctions(FileInfo fileInfo) {
        // The cache is looked up by path alone, without a project, so one entry serves every
        // project.
        FilePosition<CrossPosition> fileInfoCache = CACHE.get(fileInfo.path);
        if (fileInfoCache != null && fileInfo.equals(fileInfoCache.fileInfo)) {
            FileWriteUtil.log("dts getFunctions cache ");
            return fileInfoCache.items;
        }

        List<CrossPosition> items = new ArrayList<>();

        try {
            Path filePath = Paths.get(fileInfo.path);
            // A missing or non-regular file returns an empty list without caching it, so the check
            // runs again on the next call.
            if (!Files.isRegularFile(filePath))
                return items;

            List<String> lines = Files.readAllLines(filePath, StandardCharsets.UTF_8);
            for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                String line = lines.get(lineIndex);
                Matcher matcher = DTS_EXPORT_CONST.matcher(line);

                // Looping on find gives one entry per match, so a line with several exports yields
                // several items.
                while (matcher.find()) {
                    String name = matcher.group(1);
                    int character = matcher.start(1);
                    items.add(new CrossPosition(fileInfo.path, lineIndex, character, name));
                }
            }
        } catch (IOException ignored) {
            // The list collected before the error is still cached below like a complete result.
            LOG.info(String.valueOf(ignored.getMessage()));
        }

        CACHE.set(fileInfo.path, new FilePosition<>(fileInfo, items));

        return items;
    }
}
