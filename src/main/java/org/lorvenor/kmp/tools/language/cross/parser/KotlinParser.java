/*
 * Finds Kotlin functions annotated with @CName and links the C name string in the annotation to
 * the function's name, both as zero-based line and column positions. getFiles lists the project's
 * .kt files once per project. getLinks reads one file's PSI under a read action, walks its
 * top-level declarations and recurses into class and object bodies. It caches the links per
 * project and path while the file's FileInfo is unchanged.
 */
package org.lorvenor.kmp.tools.language.cross.parser;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorvenor.kmp.tools.language.cross.cache.ItemCache;
import org.lorvenor.kmp.tools.language.cross.cache.ListCache;
import org.lorvenor.kmp.tools.language.cross.dto.fileinfo.FilePosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPositionLink;
import org.lorvenor.kmp.tools.language.util.FileFindUtil;
import org.lorvenor.kmp.tools.language.util.FileInfoUtil;
import org.lorvenor.kmp.tools.language.util.ProjectUtil;
import org.lorvenor.kmp.tools.language.util.VirtualFileUtil;
import org.lorvenor.kmp.tools.language.util.dto.FileInfo;
import org.jetbrains.kotlin.psi.KtAnnotationEntry;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtNamedFunction;

public class KotlinParser extends BaseParser {
    /**
     * The file list is stored under one fixed key per project, so it is computed once and
     * refreshed only after that entry is removed.
     */
    public static final ListCache<FileInfo> FILES_CACHE = new ListCache<>();
    public static final ItemCache<FilePosition<CrossPositionLink>> CACHE = new ItemCache<>();
    private static final Pattern CNAME_ANNOTATION = Pattern.compile("@CName\\s*\\(\"([^\"]+)\"\\)");

    public static List<FileInfo> getFiles(Project project) {
        if (FILES_CACHE.containsKey(project, "")) {
            return FILES_CACHE.get(project, "");
        }
        // Paths under the Kotlin scan roots are kept when their trimmed text ends in .kt.
        List<String> paths = FileFindUtil.innerFindInRoots(ProjectUtil.getKotlinScanRoots(project), e -> e.trim().endsWith(".kt"));
        List<FileInfo> result = new ArrayList<>();
        for (String path : paths) {
            result.add(FileInfoUtil.getFileInfo(path));
        }

        FILES_CACHE.set(project, "", result);
        return result;
    }

    /**
     * 获取 linkfun 列表
     */
    public static List<CrossPositionLink> getLinks(Project project, FileInfo fileInfo) {
        FilePosition<CrossPositionLink> fileInfoCache = CACHE.get(project, fileInfo.path);
        // The cache lookup runs before the argument checks below.
        if (fileInfoCache != null && fileInfo.equals(fileInfoCache.fileInfo)) {
            return fileInfoCache.items;
        }
        List<CrossPositionLink> items = new ArrayList<>();
        // Empty results from these early exits are not cached, so they are retried each call.
        if (project == null || fileInfo.path == null || fileInfo.path.isEmpty()) {
            return items;
        }
        PsiFile psiFile = VirtualFileUtil.getPsiFile(project, fileInfo.path);
        // A file that does not resolve to Kotlin PSI gives an empty list.
        if (!(psiFile instanceof KtFile ktFile))  {
            return items;
        }

        // The document may be null; links are then still added, with -1 for every line and column.
        Document document = VirtualFileUtil.getDocument(project, fileInfo.path);
        // Kotlin PSI 访问需在读操作中进行
        ApplicationManager.getApplication().runReadAction(() -> collectNamedFunctions(fileInfo, document, ktFile.getDeclarations(), items));
        // The list filled inside the read action is cached only after the action returns.
        CACHE.set(project, fileInfo.path, new FilePosition<>(fileInfo, items));

        return items;
    }

    // =========================
    // Kotlin -> Cpp
    // =========================
    private static void collectNamedFunctions(FileInfo fileInfo, Document document, List<KtDeclaration> declarations, List<CrossPositionLink> result) {
        if (declarations == null) return;
        for (KtDeclaration declaration : declarations) {
            processKotlinDeclarationForCName(fileInfo, document, declaration, result);
        }
    }

    private static void processKotlinDeclarationForCName(FileInfo fileInfo, Document document, KtDeclaration declaration, List<CrossPositionLink> result) {
        // Only named functions and class or object bodies are visited; properties and functions
        // declared inside function bodies are not.
        if (declaration instanceof KtNamedFunction) {
            KtNamedFunction function = (KtNamedFunction) declaration;
            collectCNameLinksFromNamedFunction(fileInfo, document, function, result);
            return;
        }

        if (declaration instanceof KtClassOrObject) {
            KtClassOrObject ktClassOrObject = (KtClassOrObject) declaration;
            collectFromClassBodyIfPresent(fileInfo, document, ktClassOrObject, result);
        }
    }
    private static void collectFromClassBodyIfPresent(FileInfo fileInfo, Document document, KtClassOrObject ktClassOrObject, List<CrossPositionLink> result) {
        // A class or object without a body has nothing to scan.
        if (ktClassOrObject.getBody() == null) {
            return;
        }
        collectNamedFunctions(fileInfo, document, ktClassOrObject.getBody().getDeclarations(), result);
    }

    private static void collectCNameLinksFromNamedFunction(FileInfo fileInfo, Document document, KtNamedFunction function, List<CrossPositionLink> result) {
        String name = function.getName();
        if (name == null) {
            return;
        }
        List<KtAnnotationEntry> annotationEntries = function.getAnnotationEntries();
        if (annotationEntries.isEmpty()) {
            return;
        }
        // Each annotation is tried in turn, so a function with two matching annotations gets two
        // links.
        for (KtAnnotationEntry annotationEntry : annotationEntries) {
            addCrossLinkIfCNameMatch(fileInfo, document, function, annotationEntry, result);
        }
    }

    private static void addCrossLinkIfCNameMatch(FileInfo fileInfo, Document document, KtNamedFunction function, KtAnnotationEntry entry, List<CrossPositionLink> result) {
        String name = function.getName();
        if (name == null) {
            return;
        }

        // Any annotation whose text contains a match counts here, whatever its position.
        String cName = extractCNameByRegex(entry.getText());
        if (cName == null) {
            return;
        }

        // The first pair locates the first character inside the quotes; the second locates the
        // function's name identifier.
        int[] cNamePos = getCNameStringPosition(document, entry);
        int[] methodPos = getMethodNamePosition(document, function);

        // src holds the C name and its position; dts holds the Kotlin function name and its
        // position.
        CrossPosition src = new CrossPosition(fileInfo.path, cNamePos[0], cNamePos[1], cName);
        CrossPosition dts = new CrossPosition(fileInfo.path, methodPos[0], methodPos[1], name);
        result.add(new CrossPositionLink(src, dts));
    }


    private static String extractCNameByRegex(String annotation) {
        if (!annotation.isEmpty()) {
            Matcher m = CNAME_ANNOTATION.matcher(annotation);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    private static int[] getCNameStringPosition(Document document, KtAnnotationEntry entry) {
        int[] result = new int[]{-1, -1};
        if (entry == null || document == null) {
            return result;
        }

        String entryText = entry.getText();
        if (entryText == null) {
            return result;
        }

        // Unlike the extraction step, this requires the entry text to begin with @CName, or it
        // returns -1, -1.
        if (!entryText.trim().startsWith("@CName")) {
            return result;
        }

        Matcher m = CNAME_ANNOTATION.matcher(entryText);
        if (!m.find()) {
            return result;
        }

        int startInEntry = m.start(1);
        // The group's index inside the entry text is added to the entry's text offset: in
        // @CName("add") the index is 8, so an entry at offset 100 gives 108.
        int offset = entry.getTextOffset() + startInEntry;
        return offsetToLineColumn(document, offset);
    }

    private static int[] getMethodNamePosition(Document document, KtNamedFunction function) {
        int[] result = new int[]{-1, -1};
        PsiElement nameId = function.getNameIdentifier();
        if (nameId == null || document == null) {
            return result;
        }
        return offsetToLineColumn(document, nameId.getTextOffset());
    }

    private static int[] offsetToLineColumn(Document document, int offset) {
        // A null document or negative offset gives {-1, -1}.
        if (document == null || offset < 0) {
            return new int[]{-1, -1};
        }
        int line = document.getLineNumber(offset);
        int lineStart = document.getLineStartOffset(line);
        int column = offset - lineStart;
        return new int[]{line, column};
    }
}
