/*
 * Finds, in one Kotlin source file, lines carrying an @CName("...") annotation and functions
 * declared as fun name(env: napi_env), then links each annotation to a function with the same
 * name. getLinks reads the file; collectCnameAndNapiFunMatches gathers names with zero-based line
 * and column positions into parallel lists; linkCnameToNapiFunByName pairs them. Results are
 * cached per file path together with the FileInfo they were built from, and are reused only while
 * that FileInfo still equals the caller's.
 */
package org.lorvenor.kmp.tools.language.cross.parser.old;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorvenor.kmp.tools.language.cross.cache.ItemCache;
import org.lorvenor.kmp.tools.language.cross.dto.fileinfo.FilePosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPositionLink;
import org.lorvenor.kmp.tools.language.cross.parser.BaseParser;
import org.lorvenor.kmp.tools.language.util.dto.FileInfo;

public class KotlinParser extends BaseParser {
    private static final Logger LOG = Logger.getInstance(KotlinParser.class);
    private static final ItemCache<FilePosition<CrossPositionLink>> CACHE = new ItemCache<>();
    /**
     * Captures the quoted name; extra arguments or escaped quotes inside the parentheses prevent a
     * match.
     */
    private static final Pattern CNAME_ANNOTATION = Pattern.compile("@CName\\s*\\(\"([^\"]+)\"\\)");
    /**
     * Matches only a single parameter named env of type napi_env, with no default value or
     * trailing comma; the function name must start with a letter or underscore.
     */
    private static final Pattern FUN_NAPI_ENV = Pattern.compile("fun\\s+([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(\\s*env:\\s*napi_env\\s*\\)");

    public static List<CrossPositionLink> getLinks(FileInfo fileInfo) {
        FilePosition<CrossPositionLink> fileInfoCache = CACHE.get(fileInfo.path);
        // A cache hit needs the stored FileInfo to equal the given one; otherwise the file is
        // scanned again.
        if (fileInfoCache != null && fileInfo.equals(fileInfoCache.fileInfo)) {
            return fileInfoCache.items;
        }

        List<CrossPositionLink> items = new ArrayList<>();
        try {
            final Path filePath = Paths.get(fileInfo.path);
            // Returning here skips the cache write, so a path that is not a regular file is
            // checked again on every call.
            if (!Files.isRegularFile(filePath)) {
                return items;
            }

            final List<String> lines = Files.readAllLines(filePath, StandardCharsets.UTF_8);
            final List<String> cnameNames = new ArrayList<>();
            final List<int[]> cnamePositions = new ArrayList<>();
            final List<String> funNames = new ArrayList<>();
            final List<int[]> funPositions = new ArrayList<>();

            collectCnameAndNapiFunMatches(lines, cnameNames, cnamePositions, funNames, funPositions);
            items.addAll(linkCnameToNapiFunByName(fileInfo, cnameNames, cnamePositions, funNames, funPositions));
        } catch (IOException ignored) {
            // On a read failure, the empty list is still cached for this FileInfo.
            LOG.info(String.valueOf(ignored.getMessage()));
        }

        CACHE.set(fileInfo.path, new FilePosition<>(fileInfo, items));
        return items;
    }

    private static void collectCnameAndNapiFunMatches(
            final List<String> lines,
            final List<String> cnameNames,
            final List<int[]> cnamePositions,
            final List<String> funNames,
            final List<int[]> funPositions) {
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            final String line = lines.get(lineIndex);

            final Matcher cnameMatcher = CNAME_ANNOTATION.matcher(line);
            // Only the first match per line is taken for each pattern, and the two patterns are
            // checked independently, so one line can contribute both an annotation and a function.
            if (cnameMatcher.find()) {
                cnameNames.add(cnameMatcher.group(1));
                // Positions are {line index, start column of the captured name}, both zero-based.
                cnamePositions.add(new int[]{lineIndex, cnameMatcher.start(1)});
            }

            final Matcher funMatcher = FUN_NAPI_ENV.matcher(line);
            if (funMatcher.find()) {
                funNames.add(funMatcher.group(1));
                funPositions.add(new int[]{lineIndex, funMatcher.start(1)});
            }
        }
    }

    private static List<CrossPositionLink> linkCnameToNapiFunByName(
            final FileInfo fileInfo,
            final List<String> cnameNames,
            final List<int[]> cnamePositions,
            final List<String> funNames,
            final List<int[]> funPositions) {
        final List<CrossPositionLink> items = new ArrayList<>();
        // The LinkedHashMap keeps names in first-appearance order, so links come out grouped by
        // name in the order the annotation names first appear.
        final Map<String, List<Integer>> cnameIndexByName = new LinkedHashMap<>();
        for (int i = 0; i < cnameNames.size(); i++) {
            String name = cnameNames.get(i);
            cnameIndexByName.computeIfAbsent(name, k -> new ArrayList<>()).add(i);
        }
        final Map<String, List<Integer>> funIndexByName = new LinkedHashMap<>();
        for (int i = 0; i < funNames.size(); i++) {
            String name = funNames.get(i);
            funIndexByName.computeIfAbsent(name, k -> new ArrayList<>()).add(i);
        }
        for (String name : cnameIndexByName.keySet()) {
            final List<Integer> cnameIndices = cnameIndexByName.get(name);
            final List<Integer> funIndices = funIndexByName.get(name);
            // Annotations without a same-named function produce no link.
            if (funIndices == null) {
                continue;
            }

            // 按出现顺序一一对应
            for (int i = 0; i < Math.min(cnameIndices.size(), funIndices.size()); i++) {
                final int[] cnamePos = cnamePositions.get(cnameIndices.get(i));
                final int[] funPos = funPositions.get(funIndices.get(i));
                CrossPosition src = new CrossPosition(fileInfo.path, cnamePos[0], cnamePos[1], name);
                CrossPosition dts = new CrossPosition(fileInfo.path, funPos[0], funPos[1], name);
                items.add(new CrossPositionLink(src, dts));
            }
        }
        return items;
    }
}
