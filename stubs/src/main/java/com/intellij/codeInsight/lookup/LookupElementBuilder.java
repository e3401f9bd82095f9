// Stands in for the IntelliJ Platform's LookupElementBuilder: an immutable lookup item.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.swing.Icon;

public final class LookupElementBuilder extends LookupElement {
    private final String lookupString;
    private final Object object;
    private final Set<String> allLookupStrings;
    private final LookupElementPresentation presentation = new LookupElementPresentation();
    private InsertHandler<LookupElement> insertHandler;

    private LookupElementBuilder(String lookupString, Object object) {
        this.lookupString = lookupString;
        this.object = object;
        this.allLookupStrings = new LinkedHashSet<>(Set.of(lookupString));
        presentation.setItemText(lookupString);
    }

    private LookupElementBuilder copy() {
        LookupElementBuilder b = new LookupElementBuilder(lookupString, object);
        b.allLookupStrings.addAll(allLookupStrings);
        b.insertHandler = insertHandler;
        b.presentation.setItemText(presentation.getItemText());
        b.presentation.setTypeText(presentation.getTypeText());
        b.presentation.setTailText(presentation.getTailText());
        b.presentation.setIcon(presentation.getIcon());
        b.presentation.setItemTextBold(presentation.isItemTextBold());
        return b;
    }

    public static LookupElementBuilder create(String lookupString) { return new LookupElementBuilder(lookupString, lookupString); }

    public static LookupElementBuilder create(Object object, String lookupString) { return new LookupElementBuilder(lookupString, object); }

    public LookupElementBuilder withTypeText(String text) { LookupElementBuilder b = copy(); b.presentation.setTypeText(text); return b; }

    /**
     * Ignores grayed, which in the platform greys the type text.
     */
    public LookupElementBuilder withTypeText(String text, boolean grayed) { return withTypeText(text); }

    public LookupElementBuilder withTailText(String text) { LookupElementBuilder b = copy(); b.presentation.setTailText(text); return b; }

    /**
     * Ignores grayed, which in the platform greys the tail text.
     */
    public LookupElementBuilder withTailText(String text, boolean grayed) { return withTailText(text); }

    public LookupElementBuilder withPresentableText(String text) { LookupElementBuilder b = copy(); b.presentation.setItemText(text); return b; }

    public LookupElementBuilder withIcon(Icon icon) { LookupElementBuilder b = copy(); b.presentation.setIcon(icon); return b; }

    public LookupElementBuilder bold() { LookupElementBuilder b = copy(); b.presentation.setItemTextBold(true); return b; }

    public LookupElementBuilder withBoldness(boolean bold) { LookupElementBuilder b = copy(); b.presentation.setItemTextBold(bold); return b; }

    /**
     * Returns this unchanged, whereas the platform's builder records whether its lookup strings
     * match case-sensitively.
     */
    public LookupElementBuilder withCaseSensitivity(boolean caseSensitive) { return this; }

    public LookupElementBuilder withLookupString(String another) { LookupElementBuilder b = copy(); b.allLookupStrings.add(another); return b; }

    public LookupElementBuilder withLookupStrings(java.util.Collection<String> others) { LookupElementBuilder b = copy(); b.allLookupStrings.addAll(others); return b; }

    @SuppressWarnings("unchecked")
    public LookupElementBuilder withInsertHandler(InsertHandler<? super LookupElement> handler) {
        LookupElementBuilder b = copy();
        b.insertHandler = (InsertHandler<LookupElement>) handler;
        return b;
    }

    @Override public String getLookupString() { return lookupString; }

    @Override public Set<String> getAllLookupStrings() { return allLookupStrings; }

    @Override public Object getObject() { return object; }

    @Override public void handleInsert(InsertionContext context) { if (insertHandler != null) insertHandler.handleInsert(context, this); }

    @Override public void renderElement(LookupElementPresentation p) {
        p.setItemText(presentation.getItemText());
        p.setTypeText(presentation.getTypeText());
        p.setTailText(presentation.getTailText());
        p.setIcon(presentation.getIcon());
        p.setItemTextBold(presentation.isItemTextBold());
    }
}
