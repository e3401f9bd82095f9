// Stand-in for the IDE itself: the start (application, plug-in descriptor, project open and start
// activities) and the commands that do what a user does in the IDE, printing what the plug-in gives back.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import java.io.File

fun interface Command {
    fun run(ide: StandInIde, args: List<String>)
}

class StandInIde private constructor(val descriptor: PluginDescriptor) {
    private val output = StringBuilder()
    private val editors = mutableMapOf<VirtualFile, Editor>()
    lateinit var project: Project
        private set

    @Volatile
    private var quiet = false

    fun println(line: Any?) {
        if (!quiet) kotlin.io.println(line)
        synchronized(output) { output.append(line).append('\n') }
    }

    /** Runs [block] without printing; what it printed is left out of the output. */
    fun <T> quietly(block: () -> T): T {
        val start = synchronized(output) { output.length }
        quiet = true
        try {
            return block()
        } finally {
            quiet = false
            synchronized(output) { output.setLength(start) }
        }
    }

    /** Opens a folder as the current project: registers its part of the descriptor, then runs the start activities. */
    fun openProject(dir: File): Project {
        val path = dir.canonicalFile
        val p = Project(path.name, path.path.replace(File.separatorChar, '/'))
        project = p
        ProjectManager.getInstance().opened(p)
        descriptor.registerProject(p)
        reopenEditors(p)
        // Each ProjectActivity runs in its own coroutine, as the IDE launches them; the start has passed once all are launched.
        val scope = CoroutineScope(Dispatchers.Default)
        val jobs = ExtensionPointName.create<Any>("com.intellij.postStartupActivity").extensionList.mapNotNull { activity ->
            val failed = { e: Throwable -> println("[ide] start activity ${activity.javaClass.name} failed: $e") }
            when (activity) {
                is ProjectActivity -> scope.launch { runCatching { activity.execute(p) }.onFailure(failed) }
                is StartupActivity -> null.also { runCatching { activity.runActivity(p) }.onFailure(failed) }
                else -> null
            }
        }
        StartupManager.getInstance(p).setPostStartupActivityPassed()
        runBlocking { jobs.joinAll() }
        drainDispatch()
        println("[ide] project opened: ${p.basePath}")
        return p
    }

    /** The editor tabs of the last session, as .idea/workspace.xml lists them (`<entry file="file://$PROJECT_DIR$/…">`). */
    private fun reopenEditors(p: Project) {
        val workspace = File(p.basePath, ".idea/workspace.xml").takeIf { it.isFile } ?: return
        for (m in Regex("<entry file=\"file://\\\$PROJECT_DIR\\\$/([^\"]+)\"").findAll(workspace.readText())) {
            val vf = LocalFileSystem.getInstance().findFileByIoFile(File(p.basePath, m.groupValues[1])) ?: continue
            EventQueue.invokeAndWait { FileEditorManager.getInstance(p).openFile(vf, false) }
        }
    }

    fun file(path: String): VirtualFile {
        val f = File(path).let { if (it.isAbsolute) it else File(project.basePath, path) }
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(f) ?: error("no such file: $f")
    }

    fun editor(path: String): Editor = file(path).let { vf ->
        // A file closed in the meantime opens again.
        editors[vf]?.takeIf { FileEditorManager.getInstance(project).isFileOpen(vf) }
            ?: FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, vf), true)!!.also { editors[vf] = it }
    }

    /** An offset in a file: a number, `line:column` (1-based), `end`, or `^text` (right after the first `text`). */
    fun offset(path: String, spec: String): Int {
        val text = editor(path).document.text
        return when {
            spec == "end" -> text.length
            spec.startsWith("^") -> text.indexOf(spec.substring(1)).also { require(it >= 0) { "no '${spec.substring(1)}' in $path" } } + spec.length - 1
            ':' in spec -> spec.split(':').let { (l, c) -> editor(path).document.getLineStartOffset(l.toInt() - 1) + c.toInt() - 1 }
            else -> spec.toInt()
        }
    }

    /** Runs one command line and returns what it printed. */
    fun run(line: String): String {
        val start = synchronized(output) { output.length }
        val words = tokenize(line)
        if (words.isNotEmpty()) {
            val command = commands[words[0]]
            if (command == null) println("[ide] unknown command: ${words[0]} (known: ${commands.keys.sorted().joinToString(" ")})")
            else runCatching { command.run(this, words.drop(1)) }.onFailure {
                println("[ide] ${words[0]} failed: $it")
                it.printStackTrace()
            }
            drainDispatch()
        }
        return synchronized(output) { output.substring(start) }
    }

    companion object {
        /** The commands by name; each part of the stand-in adds its own. */
        val commands = linkedMapOf<String, Command>()
        private var instance: StandInIde? = null

        init {
            BasicCommands.register(commands)
            UiCommands.register(commands)
            LanguageCommands.register(commands)
            RunDebugCommands.register(commands)
        }

        /** The application start: one per JVM. Opens [projectDir] as the first project. */
        @JvmStatic
        @Synchronized
        fun start(projectDir: File, commandLineArgs: List<String> = listOf()): StandInIde {
            System.setProperty("java.awt.headless", "true")
            val ide = instance ?: StandInIde(PluginDescriptor.load()).also { ide ->
                instance = ide
                // The host's LLDB platforms: "remote-ohos" (stubs/native), loaded before the plug-in loads its LLDB bridge.
                StandInIde::class.java.getResource("/standin/libremote_ohos_platform.so")?.let { System.load(File(it.toURI()).path) }
                ide.descriptor.registerApplication()
                val lifecycle = ApplicationManager.getApplication().messageBus.syncPublisher(AppLifecycleListener.TOPIC)
                lifecycle.appFrameCreated(commandLineArgs)
                lifecycle.appStarted()
            }
            ide.openProject(projectDir)
            return ide
        }

        /** Waits until the dispatch thread has run everything posted so far. */
        fun drainDispatch() {
            if (!EventQueue.isDispatchThread()) repeat(2) { EventQueue.invokeAndWait { } }
        }

        fun tokenize(line: String): List<String> =
            Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)").findAll(line).map { m ->
                m.groups[1]?.value?.replace("\\n", "\n")?.replace("\\\"", "\"") ?: m.value
            }.toList()

        /** `StandInIde <projectDir> [command ...]`: each further argument is one command; with none, commands come from standard input. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.isNotEmpty()) { "usage: StandInIde <projectDir> [command ...]" }
            val ide = start(File(args[0]), args.drop(1))
            val lines = if (args.size > 1) args.drop(1).asSequence() else generateSequence(::readLine)
            for (line in lines) ide.run(line)
            // exit runs the shutdown hooks (the ArkTS server's extracted js/ folder is deleted); halt if one hangs.
            System.out.flush()
            Thread { Thread.sleep(10_000); Runtime.getRuntime().halt(0) }.apply { isDaemon = true }.start()
            System.exit(0)
        }
    }
}
