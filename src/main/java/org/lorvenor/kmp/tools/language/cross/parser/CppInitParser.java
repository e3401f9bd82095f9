/*
 * Finds the N-API module registered under a given name in a C/C++ source, and the JavaScript names
 * it exports. parseModuleInfo scans each napi_module initializer block for .nm_modname and
 * .nm_register_func, and keeps the blocks whose module name matches. getMap then reads the file
 * again and finds the static napi_value function with the registered name. It fills each
 * LinkData's exportMethods from the property descriptor rows in that function's body. Blocks and
 * bodies are delimited by counting braces, and getMap is the entry point that caches the filled
 * list.
 */
package org.lorvenor.kmp.tools.language.cross.parser;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorvenor.kmp.tools.language.cross.cache.ItemCache;
import org.lorvenor.kmp.tools.language.cross.dto.fileinfo.FilePosition;
import org.lorvenor.kmp.tools.language.cross.dto.parser.LinkData;
import org.lorvenor.kmp.tools.language.util.FileWriteUtil;
import org.lorvenor.kmp.tools.language.util.dto.FileInfo;
import org.jetbrains.annotations.NotNull;

/**
 * 与 {@link CppMethodParser#getLinks} 类似的缓存逻辑：解析结果写入 {@link #CACHE}，键为
 * {@link FileInfo#path} 与模块名，值为 {@link FilePosition} 持有同一 {@link FileInfo} 与解析结果；同路径、同模块名且
 * {@code fileInfo.equals} 时直接返回缓存，否则重新扫描，结果非空时覆盖缓存。
 */
public class CppInitParser extends BaseParser {
    private static final Logger LOG = Logger.getInstance(CppInitParser.class);
    /**
     * Matches the opening of an initializer such as napi_module demoModule = {, ending on its
     * brace.
     */
    private static final Pattern NAPI_MODULE_DECL = Pattern.compile("napi_module\\s+(\\w+)\\s*=\\s*\\{");
    private static final Pattern NM_MODNAME = Pattern.compile("\\.nm_modname\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern NM_REGISTER_FUNC = Pattern.compile("\\.nm_register_func\\s*=\\s*(\\w+)");
    /**
     * Requires exactly the (napi_env, napi_value) parameter list followed by an opening brace; \s
     * also spans line breaks.
     */
    private static final Pattern NAPI_INIT_FUNC = Pattern.compile(
            "static\\s+napi_value\\s+(\\w+)\\s*\\(\\s*napi_env\\s+\\w+\\s*,\\s*napi_value\\s+\\w+\\s*\\)\\s*\\{");
    /**
     * Matches an eight-field descriptor row such as { "add", nullptr, Add, nullptr, nullptr,
     * nullptr, napi_default, nullptr }, capturing "add" and Add. The third field must be a bare
     * identifier, and rows with a different field count do not match.
     */
    private static final Pattern NAPI_PROP_DESC = Pattern.compile(
            "\\{\\s*\"([^\"]+)\"\\s*,\\s*[^,}]+\\s*,\\s*(\\w+)\\s*,\\s*[^,}]+\\s*,\\s*[^,}]+\\s*,\\s*[^,}]+\\s*,\\s*[^,}]+\\s*,\\s*[^,}]+\\s*\\}");
    /**
     * A single static cache shared by all callers.
     */
    private static final ItemCache<FilePosition<LinkData>> CACHE = new ItemCache<>();

    public static List<LinkData> parseModuleInfo(FileInfo fileInfo, String moduleName) {
        List<LinkData> result = new ArrayList<>();
        try {
            Path filePath = Paths.get(fileInfo.path);
            if (!Files.isRegularFile(filePath)) {
                return result;
            }

            String content = Files.readString(filePath);
            Matcher declMatcher = NAPI_MODULE_DECL.matcher(content);
            // Every declaration in the file is examined, so several matching blocks each add an
            // entry.
            while (declMatcher.find()) {
                tryCollectModuleFromDecl(content, declMatcher, moduleName, result);
            }
        } catch (IOException ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
        return result;
    }

    private static void tryCollectModuleFromDecl(
            @NotNull String content,
            @NotNull Matcher declMatcher,
            @NotNull String moduleName,
            @NotNull List<LinkData> result) {
        // end() is just past the matched brace, so end() - 1 is the brace itself.
        int blockStart = declMatcher.end() - 1;
        int blockEnd = findMatchingBrace(content, blockStart);
        if (blockEnd < 0) {
            return;
        }
        String block = content.substring(blockStart, blockEnd + 1);
        String nmModname = null;
        String nmRegisterFunc = null;

        // Only the first .nm_modname in the block is read. A different name drops the block at
        // once, and a missing one drops it at the null check below.
        Matcher modnameMatcher = NM_MODNAME.matcher(block);
        if (modnameMatcher.find()) {
            nmModname = modnameMatcher.group(1);
            if (!nmModname.equals(moduleName)) {
                return;
            }
        }

        Matcher registerMatcher = NM_REGISTER_FUNC.matcher(block);
        if (registerMatcher.find()) {
            nmRegisterFunc = registerMatcher.group(1);
        }

        // A block counts only when both the module name and the register function were found.
        if (nmModname == null || nmRegisterFunc == null) {
            return;
        }
        result.add(new LinkData(nmModname, nmRegisterFunc));
    }

    /**
     * The cache is keyed by path and module name and hit only when the FileInfo is equal.
     */
    public static List<LinkData> getMap(FileInfo fileInfo, String moduleName) {
        // The newline separator keeps keys distinct: path a with module bc gives a\nbc, while path
        // ab with module c gives ab\nc.
        String cacheKey = fileInfo.path + "\n" + moduleName;
        FilePosition<LinkData> fileInfoCache = CACHE.get(cacheKey);
        if (fileInfoCache != null && fileInfo.equals(fileInfoCache.fileInfo)) {
            FileWriteUtil.log("getMap cache ");
            return fileInfoCache.items;
        }
        List<LinkData> moduleInfo = parseModuleInfo(fileInfo, moduleName);
        // Empty results are returned without caching, so a file without the module is parsed again
        // on each call.
        if (moduleInfo.isEmpty()) {
            return moduleInfo;
        }
        // Checked again because the file is read a second time below and may be gone by then.
        Path filePath = Paths.get(fileInfo.path);
        if (!Files.isRegularFile(filePath)) {
            return moduleInfo;
        }
        fillExportMethodsFromInitBodies(filePath, moduleInfo);
        CACHE.set(cacheKey, new FilePosition<>(fileInfo, moduleInfo));
        return moduleInfo;
    }

    private static void fillExportMethodsFromInitBodies(Path filePath, List<LinkData> moduleInfo) {
        try {
            String content = Files.readString(filePath);
            for (LinkData data : moduleInfo) {
                fillExportMethodsForRegister(content, data);
            }
        } catch (IOException ignored) {
            LOG.info(String.valueOf(ignored.getMessage()));
        }
    }

    private static void fillExportMethodsForRegister(@NotNull String content, @NotNull LinkData data) {
        String registerName = data.registerName;
        // Only the first init function whose name equals the register name is used. The loop stops
        // after it, or when its body cannot be delimited.
        Matcher initMatcher = NAPI_INIT_FUNC.matcher(content);
        while (initMatcher.find()) {
            if (!registerName.equals(initMatcher.group(1))) {
                continue;
            }
            // The pattern ends on the body brace, so indexOf finds it at initMatcher.end() - 1.
            int bodyStart = content.indexOf('{', initMatcher.end() - 1);
            if (bodyStart < 0) {
                break;
            }
            int bodyEnd = findMatchingBrace(content, bodyStart);
            if (bodyEnd < 0) {
                break;
            }
            String body = content.substring(bodyStart, bodyEnd + 1);
            Matcher propMatcher = NAPI_PROP_DESC.matcher(body);
            while (propMatcher.find()) {
                String exportName = propMatcher.group(1);
                String nativeFuncName = propMatcher.group(2);
                data.exportMethods.put(exportName, nativeFuncName);
            }
            break;
        }
    }

    /**
     * Returns the index of the brace that closes the one at openBraceIndex, or -1 if the text ends
     * first. Every brace character counts, including those in strings and comments. For "{a{b}c}"
     * from index 0, depth goes to 2 at index 2, 1 at index 4 and 0 at index 6, so 6 is returned.
     */
    private static int findMatchingBrace(String content, int openBraceIndex) {
        int depth = 1;
        for (int i = openBraceIndex + 1; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}
