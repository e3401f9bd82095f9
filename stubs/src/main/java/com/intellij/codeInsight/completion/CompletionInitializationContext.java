// Stands in for the IntelliJ Platform's CompletionInitializationContext.
package com.intellij.codeInsight.completion;

public class CompletionInitializationContext {
    public static final String DUMMY_IDENTIFIER = "IntellijIdeaRulezzz ";
    public static final String DUMMY_IDENTIFIER_TRIMMED = "IntellijIdeaRulezzz";
}
