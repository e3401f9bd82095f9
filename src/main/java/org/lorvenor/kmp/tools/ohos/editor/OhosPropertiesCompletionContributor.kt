/*
 * Offers property-key completions only inside files named local.properties, showing each key from
 * a fixed list with a short hint as its type text. When one is chosen, the key is inserted and,
 * unless an '=' already follows, an '=' is appended and the caret is placed after it. The pattern
 * accepts every PSI element, so the file-name check is the only filter.
 */
package org.lorvenor.kmp.tools.ohos.editor

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.patterns.PlatformPatterns
import com.intellij.util.ProcessingContext

class OhosPropertiesCompletionContributor : CompletionContributor() {
    init {
        extend(
            CompletionType.BASIC,
            PlatformPatterns.psiElement(),
            object : CompletionProvider<CompletionParameters>() {
                override fun addCompletions(
                    parameters: CompletionParameters,
                    context: ProcessingContext,
                    result: CompletionResultSet
                ) {
                    val file = parameters.originalFile
                    // Because the pattern matches everything, this name check alone decides where
                    // suggestions appear; every other file gets nothing from this provider.
                    if (file.name != "local.properties") return

                    val text = parameters.position.text
                    val parent = parameters.position.parent

                    val items = listOf(
                        "local.ohos.path" to "HarmonyOS Project Path",
                        "local.deveco.path" to "DevEco Studio Path",
                        "kmpHarmonyGradleModule" to "KMP Gradle module for Harmony publish",
                        "harmonyPublishDebugTask" to "Gradle publish task (debug)",
                        "harmonyPublishReleaseTask" to "Gradle publish task (release)"
                    )

                    // Keys are added unfiltered; the result set's prefix matcher narrows them to
                    // what the user has typed.
                    items.forEach { (key, hint) ->
                        result.addElement(
                            LookupElementBuilder.create(key)
                                .withTypeText(hint)
                                .withInsertHandler { insertContext, _ ->
                                    val offset = insertContext.tailOffset
                                    val document = insertContext.document
                                    val charSequence = document.charsSequence
                                    // The end-of-document test runs first so the index read never
                                    // goes past the text; e.g. completing at the very end appends
                                    // '=', while completing "loc|=value" finds '=' at the tail and
                                    // inserts nothing.
                                    val shouldAppendEqual = offset >= document.textLength || charSequence[offset] != '='
                                    if (shouldAppendEqual) {
                                        document.insertString(offset, "=")
                                        // Moving to offset + 1 leaves the caret just after the new
                                        // '=', ready for the value.
                                        insertContext.editor.caretModel.moveToOffset(offset + 1)
                                    }
                                }
                        )
                    }
                }
            }
        )
    }
}
