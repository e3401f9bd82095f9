// Stand-in IDE commands for language support: file types and icons, tokens and colours, folding, PSI,
// editor highlighters, inspections and quick fixes, go to declaration, find usages, reformat, editor
// actions, settings pages and notifications.
package com.intellij.idea

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.find.findUsages.CustomUsageSearcher
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.formatting.FormattingContext
import com.intellij.formatting.service.AsyncDocumentFormattingService
import com.intellij.formatting.service.FormattingService
import com.intellij.ide.FileIconProvider
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.PsiPlainTextFile
import com.intellij.usages.UsageInfo2UsageAdapter
import org.jetbrains.kotlin.psi.KtFile
import java.awt.Container
import java.io.File
import java.util.function.BiFunction
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent

object LanguageCommands {
    private var page: Pair<Configurable, JComponent>? = null

    fun register(commands: MutableMap<String, Command>) {
        // Files of a language with a parser definition are parsed by it; .kt files get the Kotlin PSI scanner.
        PsiManager.fileFactory = BiFunction { project, vf ->
            val type = vf.fileType
            val definition = (type as? LanguageFileType)?.let { LanguageParserDefinitions.INSTANCE.forLanguage(it.language) }
            when {
                vf.extension == "kt" -> KtFile(project, vf)
                definition != null -> definition.createFile(FileViewProvider(PsiManager.getInstance(project), vf, (type as LanguageFileType).language))
                else -> PsiPlainTextFile(project, vf)
            }
        }
        commands["close"] = Command { ide, a -> FileEditorManager.getInstance(ide.project).closeFile(ide.file(a[0])); ide.println("closed ${a[0]}") }
        commands["select"] = Command { ide, a -> ide.editor(a[0]); FileEditorManager.getInstance(ide.project).openFile(ide.file(a[0]), true); ide.println("selected ${a[0]}") }
        commands["filetype"] = Command(::fileType)
        commands["tokens"] = Command(::tokens)
        commands["psi"] = Command(::psi)
        commands["folds"] = Command(::folds)
        commands["highlighters"] = Command(::highlighters)
        commands["inspect"] = Command(::inspect)
        commands["fix"] = Command(::fix)
        commands["goto"] = Command(::goto)
        commands["usages"] = Command(::usages)
        commands["reformat"] = Command(::reformat)
        commands["settings"] = Command(::settings)
        commands["settings-set"] = Command(::settingsSet)
        commands["settings-browse"] = Command(::settingsBrowse)
        commands["settings-apply"] = Command(::settingsApply)
        // processes: the IDE's child processes (pid, command line, working folder), as a process list shows them.
        commands["processes"] = Command { ide, _ ->
            ProcessHandle.current().descendants().forEach { p ->
                val cwd = runCatching { File("/proc/${p.pid()}/cwd").canonicalPath }.getOrNull()
                ide.println("process ${p.pid()}: ${p.info().commandLine().orElse("?")}" + (cwd?.let { " (in $it)" } ?: ""))
            }
        }
        // until TEXT MS COMMAND ARGS...: repeats the command until its output holds TEXT or MS pass; prints the last output.
        commands["until"] = Command { ide, a ->
            val deadline = System.currentTimeMillis() + a[1].toLong()
            val line = a.drop(2).joinToString(" ") { "\"" + it.replace("\"", "\\\"").replace("\n", "\\n") + "\"" }
            var out: String
            do {
                out = ide.quietly { ide.run(line) }
                if (a[0] in out) break
                Thread.sleep(200)
            } while (System.currentTimeMillis() < deadline)
            out.lineSequence().filter { it.isNotEmpty() }.forEach(ide::println)
        }
    }

    private fun psiFile(ide: StandInIde, path: String): PsiFile = ide.editor(path).let { PsiManager.getInstance(ide.project).findFile(ide.file(path))!! }

    private fun lineCol(text: String, offset: Int): String {
        val before = text.substring(0, offset.coerceIn(0, text.length))
        return "${before.count { it == '\n' } + 1}:${offset - before.lastIndexOf('\n')}"
    }

    /** filetype FILE: the file's type, language and icon. */
    private fun fileType(ide: StandInIde, a: List<String>) {
        val vf = ide.file(a[0])
        val type = vf.fileType
        ide.println("file type: ${type.name} (${type.displayName}), language: ${(type as? LanguageFileType)?.language?.id}, icon: ${type.icon}")
        for (p in ExtensionPointName.create<FileIconProvider>("com.intellij.fileIconProvider").extensionList) {
            p.getIcon(vf, 0, ide.project)?.let { ide.println("file icon (${p.javaClass.simpleName}): $it") }
        }
        ide.println("psi: ${psiFile(ide, a[0]).javaClass.simpleName}")
    }

    /** tokens FILE: the highlighting lexer's tokens with their colour keys (fallbacks after '->'). */
    private fun tokens(ide: StandInIde, a: List<String>) {
        val vf = ide.file(a[0])
        val language = (vf.fileType as? LanguageFileType)?.language ?: error("no language for ${a[0]}")
        val factory = ExtensionPointName.create<SyntaxHighlighterFactory>("com.intellij.lang.syntaxHighlighterFactory:${language.id}").extensionList.first()
        val highlighter = factory.getSyntaxHighlighter(ide.project, vf)
        val lexer = highlighter.highlightingLexer
        lexer.start(ide.editor(a[0]).document.text)
        while (lexer.tokenType != null) {
            val keys = highlighter.getTokenHighlights(lexer.tokenType).joinToString(",") { k ->
                generateSequence(k) { it.fallbackAttributeKey }.joinToString("->")
            }
            if (lexer.tokenType.toString() != "WHITE_SPACE") ide.println("${lexer.tokenType} '${lexer.tokenText}' $keys")
            lexer.advance()
        }
    }

    /** psi FILE: the file's PSI tree. */
    private fun psi(ide: StandInIde, a: List<String>) {
        fun print(e: PsiElement, depth: Int) {
            ide.println("  ".repeat(depth) + "$e ${e.textRange} '${e.text.take(30).replace("\n", "\\n")}'")
            e.children.forEach { print(it, depth + 1) }
        }
        print(psiFile(ide, a[0]), 0)
    }

    /** folds FILE: the fold regions the language's folding builders give. */
    private fun folds(ide: StandInIde, a: List<String>) {
        val psi = psiFile(ide, a[0])
        val doc = ide.editor(a[0]).document
        for (b in ExtensionPointName.create<FoldingBuilderEx>("com.intellij.lang.foldingBuilder:${psi.language.id}").extensionList) {
            for (d in b.buildFoldRegions(psi, doc, false)) {
                val placeholder = d.placeholderText ?: b.getPlaceholderText(d.element)
                ide.println("fold ${d.range} lines ${doc.getLineNumber(d.range.startOffset) + 1}-${doc.getLineNumber(d.range.endOffset) + 1} placeholder '$placeholder' collapsed=${b.isCollapsedByDefault(d.element)}")
            }
        }
    }

    /** highlighters FILE: the open editor's range highlighters. */
    private fun highlighters(ide: StandInIde, a: List<String>) {
        val editor = ide.editor(a[0])
        val text = editor.document.text
        for (h in editor.markupModel.allHighlighters.sortedBy { it.startOffset }) {
            ide.println("highlighter layer ${h.layer} ${lineCol(text, h.startOffset)}-${lineCol(text, h.endOffset)} '${text.substring(h.startOffset, h.endOffset)}' ${h.textAttributes}" +
                (h.errorStripeTooltip?.let { " tooltip: $it" } ?: ""))
        }
    }

    /** inspect FILE: runs the daemon's inspections and lists the problems with their quick fixes. */
    private fun inspect(ide: StandInIde, a: List<String>) {
        val psi = psiFile(ide, a[0])
        DaemonCodeAnalyzer.getInstance(ide.project).restart(psi)
        val text = psi.text
        DaemonCodeAnalyzer.getInstance(ide.project).getProblems(psi.virtualFile).forEachIndexed { i, p ->
            ide.println("problem $i at ${lineCol(text, p.psiElement.textOffset)} '${p.psiElement.text}' ${p.highlightType}: ${p.descriptionTemplate}")
            p.fixes.forEachIndexed { j, f -> ide.println("  fix $i.$j: ${f.name}") }
        }
    }

    /** fix FILE PROBLEM [FIX]: applies a quick fix of the last inspection run. */
    private fun fix(ide: StandInIde, a: List<String>) {
        val psi = psiFile(ide, a[0])
        val problem = DaemonCodeAnalyzer.getInstance(ide.project).getProblems(psi.virtualFile)[a[1].toInt()]
        val fix = problem.fixes[a.getOrElse(2) { "0" }.toInt()]
        fix.applyFix(ide.project, problem)
        ide.println("applied: ${fix.name}")
    }

    /** goto FILE OFFSET: Go to Declaration; prints each target's file and line. */
    private fun goto(ide: StandInIde, a: List<String>) {
        val psi = psiFile(ide, a[0])
        val editor = ide.editor(a[0])
        val offset = ide.offset(a[0], a[1])
        editor.caretModel.moveToOffset(offset)
        val source = psi.findElementAt(offset)
        for (h in ExtensionPointName.create<GotoDeclarationHandler>("com.intellij.gotoDeclarationHandler").extensionList) {
            for (t in h.getGotoDeclarationTargets(source, offset, editor) ?: continue) {
                val file = t.containingFile
                val text = file?.text ?: ""
                val line = text.substring(0, t.textOffset).count { it == '\n' }
                ide.println("target (${h.javaClass.simpleName}): ${file?.virtualFile?.path}:${lineCol(text, t.textOffset)} '${text.lines().getOrElse(line) { "" }.trim()}'")
            }
        }
    }

    /** usages FILE OFFSET: Find Usages of the named element at the offset, through the custom usage searchers. */
    private fun usages(ide: StandInIde, a: List<String>) {
        val psi = psiFile(ide, a[0])
        val target = generateSequence(psi.findElementAt(ide.offset(a[0], a[1]))) { it.parent }.firstOrNull { it is PsiNamedElement }
            ?: error("no named element at ${a[1]}")
        ide.println("usages of ${(target as PsiNamedElement).name}")
        for (s in ExtensionPointName.create<CustomUsageSearcher>("com.intellij.customUsageSearcher").extensionList) {
            s.processElementUsages(target, { u ->
                val info = (u as UsageInfo2UsageAdapter).usageInfo
                val text = info.file.text
                val r = info.rangeInElement
                ide.println("usage: ${info.virtualFile.path}:${lineCol(text, r.startOffset)} '${text.substring(r.startOffset, r.endOffset)}'")
                true
            }, FindUsagesOptions(ide.project))
        }
    }

    /** reformat FILE: Reformat Code through the first formatting service that can format the file. */
    private fun reformat(ide: StandInIde, a: List<String>) {
        val psi = psiFile(ide, a[0])
        val doc = ide.editor(a[0]).document
        val service = ExtensionPointName.create<FormattingService>("com.intellij.formattingService").extensionList.firstOrNull { it.canFormat(psi) }
        if (service !is AsyncDocumentFormattingService) return ide.println("no formatting service for ${a[0]}")
        service.formatDocument(doc, FormattingContext.create(psi, TextRange(0, doc.textLength)))
        StandInIde.drainDispatch()
        ide.println(doc.text)
    }

    /** settings NAME [PNG]: opens a settings page, prints its labels and fields, and paints it. */
    private fun settings(ide: StandInIde, a: List<String>) {
        val configurable = ExtensionPointName.create<Configurable>("com.intellij.applicationConfigurable").extensionList
            .firstOrNull { it.displayName == a[0] } ?: error("no settings page ${a[0]}")
        val component = configurable.createComponent()
        configurable.reset()
        page = configurable to component
        ide.println("settings page: ${configurable.displayName}")
        all(component).drop(1).forEach { c ->
            when (c) {
                is JLabel -> ide.println("label: ${c.text}")
                is JTextComponent -> if (c.isEditable) ide.println("field: ${c.text}")
                is AbstractButton -> ide.println("button: ${c.text}")
            }
        }
        a.getOrNull(1)?.let { png ->
            paintPng(component, component.preferredSize.width, component.preferredSize.height, File(png))
            ide.println("painted ${component.width}x${component.height} to $png")
        }
    }

    /** The component that follows the label LABEL on the open page and is of the given kind. */
    private inline fun <reified T> after(label: String): T {
        val all = all(page!!.second).drop(1)
        val i = all.indexOfFirst { it is JLabel && it.text == label }.also { require(it >= 0) { "no label $label" } }
        return all.drop(i + 1).filterIsInstance<T>().first()
    }

    /** settings-set LABEL VALUE: types VALUE into the field after LABEL. */
    private fun settingsSet(ide: StandInIde, a: List<String>) {
        after<JTextComponent>(a[0]).text = a[1]
        ide.println("set ${a[0]} ${a[1]}")
    }

    /** settings-browse LABEL PATH: presses the button after LABEL and picks PATH in the file chooser. */
    private fun settingsBrowse(ide: StandInIde, a: List<String>) {
        FileChooser.nextChoice = a[1]
        after<AbstractButton>(a[0]).doClick()
        ide.println("field: ${after<JTextComponent>(a[0]).text}")
    }

    /** settings-apply: presses Apply on the open page and saves the settings. */
    private fun settingsApply(ide: StandInIde, a: List<String>) {
        val configurable = page!!.first
        ide.println("modified: ${configurable.isModified}")
        configurable.apply()
        for (c in com.intellij.openapi.application.ApplicationManager.getApplication().createdServices()) {
            if (c is PersistentStateComponent<*>) PersistentStateComponent.save(c)
        }
        ide.println("applied")
    }
}
