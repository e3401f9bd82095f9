/*
 * Collects the import statements of an ArkTS source as ImportInfo entries, each holding the
 * imported names, the module specifier and an empty third value. Lines are fed one at a time
 * through VirtualFileUtil.traverseDocumentLine, so an import is found only when it fits on one
 * line. Each line is tried as a named import first, and as a default import only when the named
 * pattern does not match.
 */
package org.lorvenor.kmp.tools.language.cross.parser;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorvenor.kmp.tools.language.cross.dto.importinfo.ImportInfo;
import org.lorvenor.kmp.tools.language.util.FileWriteUtil;
import org.lorvenor.kmp.tools.language.util.VirtualFileUtil;

public class ArktsParser extends BaseParser {
    /**
     * For import { A, B as C } from './m', group 1 is "A, B as C " and group 2 is ./m. Names are
     * later split on commas, so "B as C" is kept whole.
     */
    public static final Pattern IMPORT_NAMED = Pattern.compile(
            "import\\s+\\{\\s*([^}]+)\\s*\\}\\s+from\\s+['\"]([^'\"]+)['\"]");
    public static final Pattern IMPORT_DEFAULT = Pattern.compile(
            "import\\s+(\\w+)\\s+from\\s+['\"]([^'\"]+)['\"]");

    public static final String OH_PACKAGE_JSON5 = "oh-package.json5";
    private static final Logger LOG = Logger.getInstance(ArktsParser.class);

    public static List<ImportInfo> getOriginImportInfos(Project project, String filePath) {
        List<ImportInfo> importInfos = new ArrayList<>();
        // Null or empty paths, and paths that are not regular files, yield an empty list.
        if (filePath == null || filePath.isEmpty()) {
            return importInfos;
        }
        Path path = Paths.get(filePath).toAbsolutePath().normalize();
        if (!Files.isRegularFile(path)) {
            return importInfos;
        }
        try {
            VirtualFileUtil.traverseDocumentLine(project, filePath, (idx, line) -> consumeImportLine(importInfos, line));
        } catch (Exception e) {
            LOG.info(String.valueOf(e.getMessage()));
        }
        FileWriteUtil.log("getOriginImportInfos(" + filePath + "): " + importInfos.size());
        return importInfos;
    }

    private static void consumeImportLine(List<ImportInfo> importInfos, String line) {
        String trimmed = line.trim();
        // The line is trimmed first, and only lines that then begin with import followed by a
        // space are considered.
        if (!trimmed.startsWith("import ")) {
            return;
        }
        // A named match ends the work on that line even when it adds nothing, so the default
        // pattern is never tried on it.
        if (tryAddNamedImport(importInfos, trimmed)) {
            return;
        }
        tryAddDefaultImport(importInfos, trimmed);
    }

    private static boolean tryAddNamedImport(List<ImportInfo> importInfos, String trimmed) {
        Matcher namedMatcher = IMPORT_NAMED.matcher(trimmed);
        if (!namedMatcher.find()) {
            return false;
        }
        String namesStr = namedMatcher.group(1).trim();
        String specifier = namedMatcher.group(2).trim();
        List<String> names = Arrays.stream(namesStr.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
        // Example: in import { } from 'x', group 1 is a single space, which trims to no names, so
        // nothing is added.
        if (!names.isEmpty() && !specifier.isEmpty()) {
            importInfos.add(new ImportInfo(new ArrayList<>(names), specifier, ""));
        }
        return true;
    }

    private static void tryAddDefaultImport(List<ImportInfo> importInfos, String trimmed) {
        Matcher defaultMatcher = IMPORT_DEFAULT.matcher(trimmed);
        if (!defaultMatcher.find()) {
            return;
        }
        String name = defaultMatcher.group(1).trim();
        String specifier = defaultMatcher.group(2).trim();
        if (!name.isEmpty() && !specifier.isEmpty()) {
            // The single name is wrapped in an ArrayList, like the names of a named import.
            importInfos.add(new ImportInfo(new ArrayList<>(List.of(name)), specifier, ""));
        }
    }
}
