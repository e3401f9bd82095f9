// Stand-in IDE commands for files, editing and completion and the new-project wizard.
package com.intellij.idea

import com.android.tools.idea.wizard.template.BooleanParameter
import com.android.tools.idea.wizard.template.ModuleTemplateData
import com.android.tools.idea.wizard.template.ProjectTemplateData
import com.android.tools.idea.wizard.template.RecipeExecutor
import com.android.tools.idea.wizard.template.StringParameter
import com.android.tools.idea.wizard.template.WizardTemplateProvider
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.PlainPrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiManager
import java.io.File

object BasicCommands {
    fun register(commands: MutableMap<String, Command>) {
        commands["open"] = Command { ide, a -> ide.editor(a[0]); ide.println("opened ${ide.file(a[0]).path}") }
        commands["text"] = Command { ide, a -> ide.println(ide.editor(a[0]).document.text) }
        // insert FILE OFFSET TEXT / delete FILE FROM TO: edit the open document as typing would.
        commands["insert"] = Command { ide, a -> ide.editor(a[0]).document.insertString(ide.offset(a[0], a[1]), a[2]) }
        commands["delete"] = Command { ide, a -> ide.editor(a[0]).document.deleteString(ide.offset(a[0], a[1]), ide.offset(a[0], a[2])) }
        commands["save"] = Command { ide, a ->
            FileDocumentManager.getInstance().saveDocument(ide.editor(a[0]).document)
            ide.println("saved ${a[0]}")
        }
        // loglevel CATEGORY: the level in force for a log category, as the IDE's log settings show it.
        commands["loglevel"] = Command { ide, a ->
            var logger: java.util.logging.Logger? = java.util.logging.Logger.getLogger(a[0])
            while (logger != null && logger.level == null) logger = logger.parent
            ide.println("${a[0]}: ${logger?.level}")
        }
        commands["sleep"] = Command { _, a -> Thread.sleep(a[0].toLong()) }
        commands["complete"] = Command(::complete)
        commands["template"] = Command(::template)
    }

    /** complete FILE OFFSET [LOOKUP]: lists the lookup items at the offset; with LOOKUP, inserts that item. */
    private fun complete(ide: StandInIde, a: List<String>) {
        val editor = ide.editor(a[0])
        val offset = ide.offset(a[0], a[1])
        val psiFile = PsiManager.getInstance(ide.project).findFile(ide.file(a[0]))!!
        val text = editor.document.text
        var start = offset
        while (start > 0 && (text[start - 1].isLetterOrDigit() || text[start - 1] in "_.$")) start--
        val position = psiFile.findElementAt(maxOf(offset - 1, 0)) ?: psiFile
        editor.caretModel.moveToOffset(offset)
        val parameters = CompletionParameters(position, psiFile, editor, offset, CompletionType.BASIC, 1)
        val items = mutableListOf<LookupElement>()
        val result = CompletionResultSet(PlainPrefixMatcher(text.substring(start, offset)), items)
        val language = psiFile.language.id
        for (ext in ide.descriptor.extensions("com.intellij.completion.contributor")) {
            if (ext.attributes["language"] != "any" && ext.attributes["language"] != language) continue
            val contributor = ExtensionPointName.create<Any>(ext.point).extensionList
                .firstOrNull { it.javaClass.name == ext.implementation } as? CompletionContributor ?: continue
            contributor.fillCompletionVariants(parameters, result)
        }
        // Items print in the order the contributors added them, unsorted, unlike the IDE's lookup
        // list.
        for (item in items) {
            val p = LookupElementPresentation().also(item::renderElement)
            ide.println("lookup: ${item.lookupString}" + (p.typeText?.let { "  ($it)" } ?: ""))
        }
        val chosen = a.getOrNull(2)?.let { want -> items.firstOrNull { it.lookupString == want } ?: error("no lookup $want") } ?: return
        editor.document.replaceString(start, offset, chosen.lookupString)
        editor.caretModel.moveToOffset(start + chosen.lookupString.length)
        chosen.handleInsert(InsertionContext(editor, psiFile, start, start + chosen.lookupString.length))
        ide.println("inserted: ${editor.document.text.substring(start, editor.caretModel.offset)}|")
    }

    /** template DIR PACKAGE [PARAM=VALUE ...]: runs the new-project template into DIR, as the wizard's Finish does. */
    private fun template(ide: StandInIde, a: List<String>) {
        // Only the first provider's first template runs; the wizard lets the user choose one.
        val provider = ExtensionPointName.create<WizardTemplateProvider>("com.android.tools.idea.wizard.template.wizardTemplateProvider").extensionList.first()
        val template = provider.getTemplates().first()
        ide.println("template: ${template.name} (thumb ${template.thumb().path()})")
        val values = a.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
        // Every string parameter takes the PACKAGE argument, and a boolean changes only when
        // named; in the wizard each field is set on its own.
        for (widget in template.widgets) when (val p = widget.parameter) {
            is BooleanParameter -> values[p.name]?.let { p.value = it.toBoolean() }
            is StringParameter -> p.value = a[1]
        }
        val root = File(a[0]).absoluteFile
        val executor = object : RecipeExecutor {
            override fun save(source: String, to: File) {
                to.parentFile.mkdirs()
                to.writeText(source)
                ide.println("wrote ${to.relativeTo(root)}")
            }

            override fun createDirectory(at: File) {
                at.mkdirs()
            }
        }
        template.recipe(executor, ModuleTemplateData(ProjectTemplateData(root), File(root, "composeApp"), a[1]))
    }
}
