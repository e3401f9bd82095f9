/*
 * Links each N-API wrapper function in a C/C++ source to the first plain function it calls,
 * producing CrossPositionLink pairs of zero-based line and column positions. A wrapper is a line
 * declaring static napi_value Name( or an extern "C" void name( function. The scan then reads
 * later lines until one yields a call that is not filtered out, links that call and waits for the
 * next declaration. Results are cached per path and reused while the FileInfo is equal.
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
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPositionLink;
import org.lorvenor.kmp.tools.language.util.FileWriteUtil;
import org.lorvenor.kmp.tools.language.util.dto.FileInfo;
import org.jetbrains.annotations.Nullable;

public class CppMethodParser extends BaseParser {

    private static final Logger LOG = Logger.getInstance(CppMethodParser.class);
    private static final Pattern NAPI_WRAPPER = Pattern.compile("static\\s+napi_value\\s+([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");
    private static final Pattern EXTERN_C = Pattern.compile("extern\\s+\"C\"");
    /**
     * Removes __attribute__(...) with one inner level of parentheses, so extern "C"
     * __attribute__((used)) void Foo(int) is stripped to a line in which Foo is found.
     */
    private static final Pattern ATTR_STRIP = Pattern.compile("__attribute__\\s*\\([^()]*(?:\\([^()]*\\)[^()]*)*\\)");
    /**
     * Only void-returning extern "C" functions are recognised.
     */
    private static final Pattern EXTERN_C_FUNC_NAME = Pattern.compile("void\\s+([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");
    /**
     * Matches the first identifier directly followed by an opening parenthesis, allowing
     * whitespace in between.
     */
    private static final Pattern IDENT_CALL = Pattern.compile("\\b([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");
    private static final ItemCache<FilePosition<CrossPositionLink>> CACHE = new ItemCache<>();

    public static List<CrossPositionLink> getLinks(FileInfo fileInfo) {
        // Keyed by path alone, unlike CppInitParser, which also adds the module name.
        FilePosition<CrossPositionLink> fileInfoCache = CACHE.get(fileInfo.path);
        if (fileInfoCache != null && fileInfo.equals(fileInfoCache.fileInfo)) {
            FileWriteUtil.log("link getFunctions cache ");
            return fileInfoCache.items;
        }
        List<CrossPositionLink> items = new ArrayList<>();
        try {
            Path filePath = Paths.get(fileInfo.path);
            if (!Files.isRegularFile(filePath)) {
                return items;
            }
            // Undecodable UTF-8 raises an IOException, which is caught below.
            List<String> lines = Files.readAllLines(filePath, StandardCharsets.UTF_8);
            appendLinksFromLines(fileInfo, lines, items);
        } catch (IOException ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
        // Stored even when empty or after a read failure, so the same FileInfo is not parsed
        // again.
        CACHE.set(fileInfo.path, new FilePosition<>(fileInfo, items));
        return items;
    }

    private static void appendLinksFromLines(FileInfo fileInfo, List<String> lines, List<CrossPositionLink> items) {
        // wrapperName holds a declaration still waiting for its callee; null means none is
        // pending.
        String wrapperName = null;
        int wrapperLine = 0;
        int wrapperColumn = 0;
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String line = lines.get(lineIndex);
            WrapperMatch wrapperMatch = matchWrapperDeclaration(line);
            // Lines before the first declaration, and lines between a link and the next
            // declaration, are skipped.
            if (wrapperName == null && wrapperMatch == null) {
                continue;
            }
            // After a declaration the loop moves on to the next line, so the callee search starts
            // below the declaration line.
            if (wrapperMatch != null) {
                // A new declaration replaces a pending one that never found a callee.
                wrapperName = wrapperMatch.name;
                wrapperLine = lineIndex;
                wrapperColumn = wrapperMatch.column;
                continue;
            }
            if (lineIndex < lines.size()) {
                line = lines.get(lineIndex);
            }
            // Only the first call on a line is examined. In napi_get_cb_info(env, info, &argc,
            // args, nullptr); Add(a); the first name is filtered out, so the line yields nothing.
            CalleeMatch calleeMatch = findCalleeInLine(line);
            if (calleeMatch != null && wrapperName != null) {
                CrossPosition src = new CrossPosition(fileInfo.path, wrapperLine, wrapperColumn, wrapperName);
                CrossPosition dts = new CrossPosition(fileInfo.path, lineIndex, calleeMatch.nameStart, calleeMatch.name);
                items.add(new CrossPositionLink(src, dts));
                // Clearing the wrapper limits each declaration to one link.
                wrapperName = null;
            }
        }
    }

    private static final class CalleeMatch {
        final String name;
        final int nameStart;

        CalleeMatch(String name, int nameStart) {
            this.name = name;
            this.nameStart = nameStart;
        }
    }

    @Nullable
    private static CalleeMatch findCalleeInLine(String line) {
        Matcher callMatcher = IDENT_CALL.matcher(line);
        if (!callMatcher.find()) {
            return null;
        }
        String name = callMatcher.group(1);
        // Names containing napi_ anywhere, and sizeof, if and while, are skipped, so a line such
        // as if (ok) { gives no callee.
        if (name.contains("napi_") || name.equals("sizeof") || name.equals("if") || name.equals("while")) {
            return null;
        }
        // The column of the name's first character within the line.
        return new CalleeMatch(name, callMatcher.start(1));
    }

    private static final class WrapperMatch {
        final String name;
        final int column;

        WrapperMatch(String name, int column) {
            this.name = name;
            this.column = column;
        }
    }

    /**
     * The napi_value form is tried first. The extern "C" form is matched after attribute stripping
     * and trimming, so its column is counted within that shortened text.
     */
    @Nullable
    private static WrapperMatch matchWrapperDeclaration(String line) {
        Matcher wrapperMatcher = NAPI_WRAPPER.matcher(line);
        if (wrapperMatcher.find()) {
            return new WrapperMatch(wrapperMatcher.group(1), wrapperMatcher.start(1));
        }
        if (!EXTERN_C.matcher(line).find()) {
            return null;
        }
        String stripped = ATTR_STRIP.matcher(line).replaceAll("").trim();
        Matcher nameMatcher = EXTERN_C_FUNC_NAME.matcher(stripped);
        if (nameMatcher.find()) {
            return new WrapperMatch(nameMatcher.group(1), nameMatcher.start(1));
        }
        return null;
    }
}
