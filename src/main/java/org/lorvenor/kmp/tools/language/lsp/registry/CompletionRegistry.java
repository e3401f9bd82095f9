/*
 * Turns a cursor position into completion results. getPrefix splits the current line at the cursor
 * into the text before the word being typed and the word itself. lookup then keeps the file's
 * definition links whose isPrefix accepts that leading text and whose source string starts with
 * the typed word, and passes the matches to CompletionItemsWrapper.
 */
package org.lorvenor.kmp.tools.language.lsp.registry;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.lorvenor.kmp.tools.language.cross.CrossService;
import org.lorvenor.kmp.tools.language.cross.dto.position.CrossPosition;
import org.lorvenor.kmp.tools.language.cross.dto.position.DefinitionPositionLink;
import org.lorvenor.kmp.tools.language.lsp.protocol.dto.LspPosition;
import org.lorvenor.kmp.tools.language.lsp.protocol.wrapper.CompletionItemsWrapper;
import org.lorvenor.kmp.tools.language.util.LspPathUtil;
import org.lorvenor.kmp.tools.language.util.VirtualFileUtil;

public class CompletionRegistry extends BaseRegistry {

    public static synchronized String lookup(Project project, LspPosition lspPosition) {
        return lookup(project, lspPosition.uri, lspPosition.line, lspPosition.character);
    }

    public static synchronized String lookup(Project project, String uri, int line, int character) {
        String path = LspPathUtil.normalize(uri);
        List<String> prefix = getPrefix(project, path, line, character);
        // getPrefix reports every failure as an empty list, so a size below two means there is no
        // completion and null is returned.
        if (prefix == null || prefix.size() < 2) {
            return null;
        }

        List<DefinitionPositionLink> links = CrossService.getDefPositionInFile(project, path);
        List<CrossPosition> result = new ArrayList<>();

        for (DefinitionPositionLink e : links) {
            if (e.isPrefix(prefix.get(0)) && e.src.str.startsWith(prefix.get(1))) {
                result.add(e.src);
            }
        }

        return CompletionItemsWrapper.wrap(uri, line, character, prefix.get(1), result);
    }

    public static List<String> getPrefix(Project project, String filePath, int row, int col) {
        Document document = VirtualFileUtil.getDocument(project, filePath);
        if (document == null) return List.of();
        if (row < 0 || row >= document.getLineCount()) return List.of();

        int lineStart = document.getLineStartOffset(row);
        int lineEnd = document.getLineEndOffset(row);
        
        String lineCharsSequence = document.getCharsSequence()
                .subSequence(lineStart, lineEnd)
                .toString();

        int len = lineCharsSequence.length();
        // Columns past the line end are clamped to its length, and a column of zero or less yields
        // nothing.
        int cursorCol = Math.min(col, len);
        if (cursorCol <= 0) return List.of();

        // Walks left from the cursor over identifier characters. For "foo.ba" with col 6 the walk
        // stops at the dot, giving ["foo.", "ba"]. For "x = ab" it reaches the space and returns
        // an empty list, so a word directly after a space, tab, colon or question mark gets no
        // completion.
        int start = cursorCol;
        while (start > 0) {
            char c = lineCharsSequence.charAt(start - 1);
            if (c == '.') break;

            if (c == ':' || c == '?' || c == ' ' || c == '\t') {
                return List.of();
            }

            // Any other non-identifier character, such as '(', ends the word without rejecting it,
            // so "f(ab" gives ["f(", "ab"].
            if (!isIdentifierPart(c)) {
                break;
            }
            start--;
        }

        String prefix = lineCharsSequence.substring(start, cursorCol);
        if (prefix.trim().isEmpty()) return List.of();

        String firstPart = lineCharsSequence.substring(0, start);
        return List.of(firstPart, prefix);
    }

    /**
     * Letters and digits follow Character.isLetterOrDigit, so non-ASCII letters count as well.
     */
    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }


}
