// Stands in for the IntelliJ Platform's CodeCompletionHandlerBase.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.util.Key;

public class CodeCompletionHandlerBase {
    public static final Key<Boolean> DIRECT_INSERTION = Key.create("CodeCompletionHandlerBase.directInsertion");
}
