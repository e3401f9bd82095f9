// Stands in for the IntelliJ Platform's Document: text with line offsets and change listeners.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Document extends UserDataHolderBase {
    private static final List<DocumentListener> GLOBAL = new CopyOnWriteArrayList<>();
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private String text;
    private long modificationStamp;

    /**
     * CRLF is turned into LF here. The platform's document rejects text holding a carriage return
     * and converts separators when a file is loaded.
     */
    public Document(CharSequence text) { this.text = text.toString().replace("\r\n", "\n"); }

    /** What EditorFactory's multicaster hands every document's changes to. */
    public static void addGlobalListener(DocumentListener listener, Disposable parent) {
        GLOBAL.add(listener);
        if (parent != null) Disposer.register(parent, () -> GLOBAL.remove(listener));
    }

    public synchronized String getText() { return text; }

    public String getText(TextRange range) { return getText().substring(range.getStartOffset(), range.getEndOffset()); }

    public CharSequence getCharsSequence() { return getText(); }

    public CharSequence getImmutableCharSequence() { return getText(); }

    public int getTextLength() { return getText().length(); }

    public long getModificationStamp() { return modificationStamp; }

    public boolean isWritable() { return true; }

    public int getLineCount() {
        String t = getText();
        int n = 1;
        for (int i = 0; i < t.length(); i++) if (t.charAt(i) == '\n') n++;
        return n;
    }

    public int getLineNumber(int offset) {
        String t = getText();
        int line = 0;
        // An offset past the end counts every newline and gives the last line. The platform throws
        // IndexOutOfBoundsException for such an offset.
        for (int i = 0; i < Math.min(offset, t.length()); i++) if (t.charAt(i) == '\n') line++;
        return line;
    }

    public int getLineStartOffset(int line) {
        String t = getText();
        int offset = 0;
        for (int l = 0; l < line; l++) {
            int nl = t.indexOf('\n', offset);
            if (nl < 0) throw new IndexOutOfBoundsException("line " + line);
            offset = nl + 1;
        }
        return offset;
    }

    public int getLineEndOffset(int line) {
        int start = getLineStartOffset(line);
        int nl = getText().indexOf('\n', start);
        return nl < 0 ? getTextLength() : nl;
    }

    public void insertString(int offset, CharSequence s) { replaceString(offset, offset, s); }

    public void deleteString(int start, int end) { replaceString(start, end, ""); }

    public void setText(CharSequence s) { replaceString(0, getTextLength(), s); }

    /**
     * The change is applied from any thread without a write action. The platform requires write
     * access for every document change and throws without it.
     */
    public void replaceString(int start, int end, CharSequence s) {
        String old;
        DocumentEvent event;
        synchronized (this) {
            old = text.substring(start, end);
            event = new DocumentEvent(this, start, old, s);
        }
        for (DocumentListener l : all()) l.beforeDocumentChange(event);
        synchronized (this) {
            text = text.substring(0, start) + s + text.substring(end);
            modificationStamp++;
        }
        for (DocumentListener l : all()) l.documentChanged(event);
    }

    private List<DocumentListener> all() {
        List<DocumentListener> all = new java.util.ArrayList<>(listeners);
        all.addAll(GLOBAL);
        return all;
    }

    public void addDocumentListener(DocumentListener listener) { listeners.add(listener); }

    public void addDocumentListener(DocumentListener listener, Disposable parent) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    public void removeDocumentListener(DocumentListener listener) { listeners.remove(listener); }

    /** Edits before or at the range shift it; an edit that removes a point strictly inside it invalidates it. */
    public RangeMarker createRangeMarker(int startOffset, int endOffset) {
        int[] range = {startOffset, endOffset};
        boolean[] valid = {true};
        DocumentListener tracker = new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                int from = e.getOffset(), to = from + e.getOldLength();
                for (int i = 0; i < range.length; i++) {
                    if (from < range[i] && range[i] < to) valid[0] = false;
                    else if (range[i] >= to) range[i] += e.getNewLength() - e.getOldLength();
                }
            }
        };
        addDocumentListener(tracker);
        return new RangeMarker() {
            @Override public int getStartOffset() { return range[0]; }
            @Override public boolean isValid() { return valid[0]; }
            @Override public void dispose() { removeDocumentListener(tracker); }
        };
    }
}
