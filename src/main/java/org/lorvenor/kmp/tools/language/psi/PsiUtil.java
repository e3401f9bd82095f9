/*
 * Holds static helpers that classify PSI elements by the language of their file and convert
 * between PSI elements and CrossPosition values. A CrossPosition holds a file path, a zero-based
 * line and column, and a name. getElementPosition goes from an element to a position.
 * createUsageInfo and positionToPsiElement go the other way, resolving the file and document
 * through VirtualFileUtil and capping the column at the line's end.
 */
package org.lorvenor.kmp.tools.language.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.usageView.UsageInfo;

import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.util.VirtualFileUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiUtil {

    public static boolean isKotlinElement(@Nullable PsiElement element) {
        if (element == null) {
            return false;
        }

        PsiFile file = element.getContainingFile();
        if (file == null) {
            return false;
        }

        // 用 FileType 判断（最稳定）
        FileType fileType = file.getFileType();
        // The checks run in turn, first the file type name, then the language ID ignoring case,
        // then the .kt suffix; any match is enough.
        if ("Kotlin".equals(fileType.getName())) {
            return true;
        }

        // 用 Language ID 判断（兼容某些 .kts/特殊形态）
        Language lang = file.getLanguage();
        if ("kotlin".equalsIgnoreCase(lang.getID())) {
            return true;
        }

        // 兜底：按后缀判断
        String name = file.getName();
        // This fallback is case-sensitive and does not match .kts, which only passes through the
        // earlier checks.
        return name.endsWith(".kt");
    }

    public static boolean isCppElement(@Nullable PsiElement element) {
        if (element == null) {
            return false;
        }

        PsiFile file = element.getContainingFile();
        if (file == null) {
            return false;
        }

        // 用 FileType 判断（最稳定）
        FileType fileType = file.getFileType();
        if ("h".equals(fileType.getName()) || "cpp".equals(fileType.getName())) {
            return true;
        }

        // 用 Language ID 判断
        Language lang = file.getLanguage();
        if ("h".equalsIgnoreCase(lang.getID()) || "cpp".equalsIgnoreCase(lang.getID())) {
            return true;
        }

        // 兜底：按后缀判断
        String name = file.getName();
        return isCppElement(name);
    }

    public static boolean isCppElement(String name) {
        // Both suffix checks are case-sensitive, so Foo.H or Foo.CPP is not matched; the
        // non-short-circuit | just evaluates both.
        return name.endsWith(".h") | name.endsWith(".cpp");
    }

    /**
     * 从给定 PsiElement 构造 {@link CrossPosition}。
     * 依赖 IDEA 的 PSI（解析后的语法树）与 VirtualFile（文件）以及 Document（便于行列计算），
     * 最终得到文件路径、行列与符号名。
     */
    public static CrossPosition getElementPosition(PsiElement element) {
        // 防御式检查，避免 NPE
        if (element == null) {
            return null;
        }
        // 获取包含该 PSI 元素的文件（PsiFile，IDEA 的语法树节点容器）
        PsiFile psiFile = element.getContainingFile();
        if (psiFile == null) {
            return null;
        }
        // 将 PsiFile 映射为底层的 VirtualFile（文件系统抽象，含 URI/path）
        VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile == null) {
            return null;
        }
        // 使用 Document 进行偏移转换（offset -> line/column），Document 不含语义，仅文本层面
        com.intellij.openapi.editor.Document document =
                PsiDocumentManager.getInstance(element.getProject()).getDocument(psiFile);
        // Without a document the offset cannot be turned into a line and column, so null is
        // returned rather than a partial position.
        if (document == null) {
            return null;
        }
        return buildCrossPositionFromElement(element, virtualFile, document);
    }

    /**
     * 基于 PSI 元素、虚拟文件与文档信息构造 CrossPosition。
     * 步骤：
     * 1) 取 VirtualFile 的路径作为文件标识；
     * 2) 取 PsiElement 的文本偏移，并转换为 (line, column)；
     * 3) 从元素或其层级父元素中解析可读的符号名称（若可用）；
     * 4) 拼装为 CrossPosition 对象返回。
     */
    private static CrossPosition buildCrossPositionFromElement(
            PsiElement element,
            com.intellij.openapi.vfs.VirtualFile virtualFile,
            com.intellij.openapi.editor.Document document) {
        // 文件路径，作为文件标识
        String path = virtualFile.getPath();

        // PSI 元素文本偏移。偏移是从文件开头到该元素“起始位置”的字符数
        int offset = element.getTextOffset();

        // 将偏移转换为行号（从 0 开始）
        int line = document.getLineNumber(offset);
        // 行起始偏移，用于与 offset 相减得到列
        int lineStartOffset = document.getLineStartOffset(line);
        // 列号（从 0 开始）
        int column = offset - lineStartOffset;

        // 尝试从元素的名称属性（若实现 PsiNamedElement）或其父链中解析一个“可读名称”。
        // 常见于函数、类、属性等命名符号；若拿不到则置空。
        String name = resolveNamedIdentifierOrNull(element);

        return new CrossPosition(path, line, column, name);
    }

    /**
     * 从给定元素及其父级里寻找“可读的名称”，用于填充 CrossPosition 的名称。
     * 做法：向上遍历 PSI 树，找到首个拥有非空 name 的实现 PsiNamedElement 的节点。
     * 若没有找到，返回 null。
     */
    @Nullable
    private static String resolveNamedIdentifierOrNull(PsiElement element) {
        // 自底向上查找：从当前元素开始向父级逐级寻找 PsiNamedElement
        for (PsiElement e = element; e != null; e = e.getParent()) {
            // PsiFile is itself a PsiNamedElement, so when no closer node has a name the walk
            // usually ends with the file name.
            if (e instanceof PsiNamedElement named) {
                // 取其名称（可能为 null）
                String candidate = named.getName();
                // 只有名称有意义才返回（避免空串）
                if (candidate != null && !candidate.isEmpty()) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * 将引用位置（line/character/width）转换为 IDEA 的 {@link UsageInfo}
     * （基于绝对偏移的范围），以便通过 {@code UsageInfo2UsageAdapter} 交给 Find Usages 的 UI 使用。
     * 列超出行尾时截断到行尾；行号越界时返回 null。
     */
    @Nullable
    public static UsageInfo createUsageInfo(@NotNull Project project, CrossPosition position) {
        PsiFile psiFile = VirtualFileUtil.getPsiFile(project, position.uri);
        if (psiFile == null) {
            return null;
        }
        Document doc = VirtualFileUtil.getDocument(project, position.uri);
        if (doc == null) {
            return null;
        }
        int lineIndex = position.line;
        int columnIndex = position.character;
        // A line outside the document yields null instead of a range.
        if (lineIndex >= 0 && lineIndex < doc.getLineCount()) {
            final int lineStart = doc.getLineStartOffset(lineIndex);
            // Example: for a line spanning offsets 100 to 110, character 8 and width 5 give a
            // start of 108 and an end of 100 + min(13, 10) = 110. The range is cut at the line end
            // instead of running onto the next line.
            final int offsetStart = lineStart + Math.min(columnIndex, doc.getLineEndOffset(lineIndex) - lineStart);
            final int offsetEnd   = lineStart + Math.min(columnIndex + position.width, doc.getLineEndOffset(lineIndex) - lineStart);
            return new UsageInfo(psiFile, offsetStart, offsetEnd);
        }
        return null;
    }

    /**
     * 将位置（line/character）转换为该处的 {@link PsiElement}，供 Go To Declaration 使用。
     */
    @Nullable
    public static PsiElement positionToPsiElement(Project project, CrossPosition position) {
        PsiFile psiFile = VirtualFileUtil.getPsiFile(project, position.uri);
        if (psiFile == null) {
            return null;
        }
        Document doc = VirtualFileUtil.getDocument(project, position.uri);
        if (doc == null) {
            return null;
        }
        int lineIndex = position.line;
        int columnIndex = position.character;
        if (lineIndex >= 0 && lineIndex < doc.getLineCount()) {
            final int lineStart = doc.getLineStartOffset(lineIndex);
            // With the same cap, a column past the line end lands on the line-end offset, where
            // findElementAt returns whatever leaf sits there, possibly the line break's
            // whitespace.
            final int offset    = lineStart + Math.min(columnIndex, doc.getLineEndOffset(lineIndex) - lineStart);
            return psiFile.findElementAt(offset);
        }
        return null;
    }
}
