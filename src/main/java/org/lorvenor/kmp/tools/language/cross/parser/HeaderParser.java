/*
 * Extracts function names from extern declarations in a C/C++ header, matching each line on its
 * own and recording the name with its zero-based line and starting column. Results are cached by
 * path alone, shared by all projects, and reused while the file's FileInfo is unchanged.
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

public class HeaderParser extends BaseParser {
    private static final Logger LOG = Logger.getInstance(HeaderParser.class);
    /**
     * For "extern int add(int a, int b);" the lazy type part takes "int" and group 1 is "add" at
     * column 11. For "extern char *name(void);" the separator class takes " *" and the name is
     * "name". Because lines are matched one at a time, a declaration split over several lines is
     * not found.
     */
    private static final Pattern HEADER_EXTERN_FUNC =
            Pattern.compile("extern\\s+[^;]+?[\\s*]+([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");
    private static final ItemCache<FilePosition<CrossPosition>> CACHE = new ItemCache<>();

    /**
     * 解析 .h文件，获取 extern 函数表
     * @return 函数列表
     */
    public static List<CrossPosition> getFunctions(FileInfo fileInfo) {
        FilePosition<CrossPosition> fileInfoCache = CACHE.get(fileInfo.path);
        if (fileInfoCache != null && fileInfo.equals(fileInfoCache.fileInfo)) {
            FileWriteUtil.log("header getFunctions cache ");
            return fileInfoCache.items;
        }

        List<CrossPosition> items = new ArrayList<>();
        try {
            Path filePath = Paths.get(fileInfo.path);
            // A missing file returns an empty list that is not cached.
            if (!Files.isRegularFile(filePath))
                return items;

            List<String> lines = Files.readAllLines(filePath, StandardCharsets.UTF_8);
            for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                String line = lines.get(lineIndex);
                // This pre-filter needs a space right after extern, so "extern" followed by a tab
                // is skipped even though the regex would accept it.
                if (!line.contains("extern ")) {
                    continue;
                }
                Matcher matcher = HEADER_EXTERN_FUNC.matcher(line);

                while (matcher.find()) {
                    String name = matcher.group(1);
                    int character = matcher.start(1);
                    items.add(new CrossPosition(fileInfo.path, lineIndex, character, name));
                }
            }
        } catch (IOException ignored) {
            // Whatever was collected before the IOException is still cached below.
            LOG.info(String.valueOf(ignored.getMessage()));
        }
        CACHE.set(fileInfo.path, new FilePosition<>(fileInfo, items));

        return items;
    }
}
