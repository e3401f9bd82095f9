// Stands in for the Kotlin plug-in's KtDeclaration; holds the scanner that finds functions, classes and
// their annotation entries in Kotlin text (comments and strings skipped, bodies matched by braces).
package org.jetbrains.kotlin.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class KtDeclaration implements PsiNamedElement {
    private static final Set<String> MODIFIERS = Set.of("private", "public", "internal", "protected", "actual", "expect", "external",
        "inline", "suspend", "override", "open", "abstract", "data", "sealed", "enum", "inner", "operator", "infix", "tailrec",
        "final", "companion", "const", "lateinit", "annotation", "value", "fun");
    private final PsiElement parent;
    private final TextRange range;
    private final String name;
    private final int nameOffset;
    private final List<KtAnnotationEntry> annotations;

    KtDeclaration(PsiElement parent, TextRange range, String name, int nameOffset, List<KtAnnotationEntry> annotations) {
        this.parent = parent;
        this.range = range;
        this.name = name;
        this.nameOffset = nameOffset;
        this.annotations = annotations;
        // Annotation entries get the declaration itself as parent here, whereas in the Kotlin
        // plug-in their parent is the declaration's modifier list.
        for (KtAnnotationEntry a : annotations) a.owner = this;
    }

    @Override public String getName() { return name; }

    @Override public PsiElement getParent() { return parent; }

    @Override public TextRange getTextRange() { return range; }

    @Override public String getText() { return range.substring(getContainingFile().getText()); }

    @Override public int getTextOffset() { return name == null ? range.getStartOffset() : nameOffset; }

    public List<KtAnnotationEntry> getAnnotationEntries() { return annotations; }

    /**
     * A new Identifier record is made on each call, whereas Kotlin returns the one name leaf
     * stored in its tree.
     */
    public PsiElement getNameIdentifier() { return name == null ? null : new Identifier(new TextRange(nameOffset, nameOffset + name.length()), this); }

    /** A name identifier leaf. */
    record Identifier(TextRange getTextRange, PsiElement getParent) implements PsiElement {
        @Override public String getText() { return getTextRange.substring(getContainingFile().getText()); }
    }

    @Override public PsiElement[] getChildren() {
        List<PsiElement> c = new ArrayList<>(annotations);
        if (name != null) c.add(getNameIdentifier());
        return c.toArray(PsiElement[]::new);
    }

    /**
     * Equality here is by class, range and file, so declarations rescanned from the same text
     * compare equal, while the platform's PSI elements are compared by identity.
     */
    @Override public boolean equals(Object o) { return o instanceof KtDeclaration d && d.getClass() == getClass() && d.range.equals(range) && d.getContainingFile().equals(getContainingFile()); }

    @Override public int hashCode() { return range.hashCode(); }

    @Override public String toString() { return getClass().getSimpleName() + ":" + name; }

    /**
     * Unlike the platform's findElementAt, which always yields a leaf token, this returns a whole
     * declaration when the offset lies outside its name and annotations, and null when it lies
     * outside every declaration.
     */
    static PsiElement deepest(PsiElement in, int offset) {
        for (PsiElement c : in.getChildren()) {
            TextRange r = c.getTextRange();
            if (r.getStartOffset() <= offset && offset < r.getEndOffset()) return c instanceof KtDeclaration ? deepest(c, offset) : c;
        }
        return in instanceof PsiFile ? null : in;
    }

    /** The function and class declarations between from and to, at one nesting level. */
    static List<KtDeclaration> scan(PsiElement parent, String t, int from, int to) {
        // Only fun, class, interface and object declarations are found, so properties and type
        // aliases, which Kotlin's parser also yields as declarations, are left out.
        List<KtDeclaration> out = new ArrayList<>();
        List<KtAnnotationEntry> annotations = new ArrayList<>();
        int start = -1;
        int i = from;
        while (i < to) {
            char c = t.charAt(i);
            int skipped = skipTrivia(t, i, to);
            if (skipped != i) { i = skipped; continue; }
            if (c == '@') {
                int s = i++;
                while (i < to && (Character.isJavaIdentifierPart(t.charAt(i)) || t.charAt(i) == '.' || t.charAt(i) == ':')) i++;
                if (i < to && t.charAt(i) == '(') i = skipBalanced(t, i, to);
                annotations.add(new KtAnnotationEntry(new TextRange(s, i), null));
                if (start < 0) start = s;
            } else if (Character.isJavaIdentifierStart(c)) {
                int ws = i;
                while (i < to && Character.isJavaIdentifierPart(t.charAt(i))) i++;
                String word = t.substring(ws, i);
                if (start < 0) start = ws;
                if (word.equals("fun") || word.equals("class") || word.equals("interface") || word.equals("object")) {
                    i = declaration(parent, t, i, to, word, start, annotations, out);
                    annotations = new ArrayList<>();
                    start = -1;
                } else if (!MODIFIERS.contains(word)) {
                    annotations = new ArrayList<>();
                    start = -1;
                }
            } else {
                i = c == '{' || c == '(' ? skipBalanced(t, i, to) : i + 1;
                if (c != '\n' && c != ' ') { annotations = new ArrayList<>(); start = -1; }
            }
        }
        return out;
    }

    private static int declaration(PsiElement parent, String t, int i, int to, String kind, int start, List<KtAnnotationEntry> annotations, List<KtDeclaration> out) {
        while (i < to && Character.isWhitespace(t.charAt(i))) i++;
        if (i < to && t.charAt(i) == '<') { while (i < to && t.charAt(i) != '>') i++; i++; while (i < to && Character.isWhitespace(t.charAt(i))) i++; }
        String name = null;
        int nameOffset = i;
        while (i < to && Character.isJavaIdentifierStart(t.charAt(i))) {
            int s = i;
            while (i < to && Character.isJavaIdentifierPart(t.charAt(i))) i++;
            name = t.substring(s, i);
            nameOffset = s;
            if (i < to && t.charAt(i) == '.' && kind.equals("fun")) i++; else break;
        }
        int bodyStart = -1;
        while (i < to) {
            char c = t.charAt(i);
            int skipped = skipTrivia(t, i, to);
            if (skipped != i && c != ' ' && c != '\n') { i = skipped; continue; }
            if (c == '(' || c == '<') { i = c == '(' ? skipBalanced(t, i, to) : i + 1; continue; }
            if (c == '{') { bodyStart = i; i = skipBalanced(t, i, to); break; }
            if (c == '=' && kind.equals("fun")) { while (i < to && t.charAt(i) != '\n') i++; break; }
            if (c == '\n' && !t.substring(i).trim().startsWith(":") && !t.substring(i).trim().startsWith("{") && !t.substring(i).trim().startsWith("=")) break;
            i++;
        }
        TextRange range = new TextRange(start, i);
        if (kind.equals("fun")) out.add(new KtNamedFunction(parent, range, name, nameOffset, annotations));
        else {
            KtClassOrObject cls = new KtClassOrObject(parent, range, name, nameOffset, annotations);
            if (bodyStart >= 0) cls.body = new KtClassBody(cls, t, bodyStart + 1, i - 1);
            out.add(cls);
        }
        return i;
    }

    /** Past a comment, string or white space at i; i itself when there is none. */
    private static int skipTrivia(String t, int i, int to) {
        if (t.startsWith("//", i)) { int e = t.indexOf('\n', i); return e < 0 ? to : e; }
        if (t.startsWith("/*", i)) { int e = t.indexOf("*/", i + 2); return e < 0 ? to : e + 2; }
        if (t.startsWith("\"\"\"", i)) { int e = t.indexOf("\"\"\"", i + 3); return e < 0 ? to : e + 3; }
        char c = t.charAt(i);
        if (c == '"' || c == '\'') {
            int j = i + 1;
            while (j < to && t.charAt(j) != c && t.charAt(j) != '\n') j += t.charAt(j) == '\\' ? 2 : 1;
            return Math.min(j + 1, to);
        }
        if (Character.isWhitespace(c)) { while (i < to && Character.isWhitespace(t.charAt(i))) i++; }
        return i;
    }

    private static int skipBalanced(String t, int i, int to) {
        char open = t.charAt(i), close = open == '(' ? ')' : '}';
        int depth = 0;
        while (i < to) {
            int skipped = skipTrivia(t, i, to);
            if (skipped != i) { i = skipped; continue; }
            char c = t.charAt(i++);
            if (c == open) depth++;
            else if (c == close && --depth == 0) return i;
        }
        return to;
    }
}
