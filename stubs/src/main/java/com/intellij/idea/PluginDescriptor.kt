// Stand-in for the IDE's plug-in loader: reads META-INF/plugin.xml from the classpath and registers
// what it declares (listeners, extensions, services) with the stand-in platform.
package com.intellij.idea

import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileTypeConsumer
import com.intellij.openapi.fileTypes.FileTypeFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Holds the root of a parsed META-INF/plugin.xml (load reads it through the class loader) and
 * flattens every `<extensions>` block into Extension entries whose point is defaultExtensionNs
 * plus the tag name. registerApplication wires application listeners, application services and
 * every other extension with an implementation attribute. It then adds notification groups, file
 * types and the `<actions>` tree. registerProject wires a project's listeners, services and tool
 * windows. Classes named in the XML are resolved with Class.forName.
 */
class PluginDescriptor(val root: Element) {
    /** One `<extensions>` child: its point name ("com.intellij.postStartupActivity") and attributes. */
    class Extension(val point: String, val attributes: Map<String, String>, val element: Element) {
        val implementation: String?
            get() = listOf("implementation", "implementationClass", "instance", "factoryClass", "serviceImplementation")
                .firstNotNullOfOrNull { attributes[it] }
    }

    val extensions: List<Extension> = children(root, "extensions").flatMap { ext ->
        val ns = ext.getAttribute("defaultExtensionNs")
        children(ext, null).map { e ->
            val attrs = (0 until e.attributes.length).associate { e.attributes.item(it).nodeName to e.attributes.item(it).nodeValue }
            Extension("$ns.${e.tagName}", attrs, e)
        }
    }

    fun extensions(point: String): List<Extension> = extensions.filter { it.point == point }

    /** Registers the descriptor's application part: listeners, application services and extension instances. */
    fun registerApplication() {
        val app = ApplicationManager.getApplication()
        subscribe(app, "applicationListeners")
        for (ext in extensions) {
            when (ext.point) {
                "com.intellij.applicationService" -> registerService(app, ext)
                "com.intellij.projectService", "com.intellij.notificationGroup", "com.intellij.toolWindow", "com.intellij.fileType" -> Unit
                else -> ext.implementation?.let { cls ->
                    runCatching {
                        // Unlike the IntelliJ Platform, which creates extension instances lazily
                        // on first use, this stub creates each one here while it registers.
                        val instance = app.instantiate(Class.forName(cls))
                        ExtensionPointName.register(ext.point, instance)
                        // Per-language extensions are also found by "point:language".
                        ext.attributes["language"]?.let { ExtensionPointName.register("${ext.point}:$it", instance) }
                    }.onFailure { System.err.println("[ide] cannot create ${ext.point} $cls: $it") }
                }
            }
        }
        extensions("com.intellij.notificationGroup").forEach { NotificationGroupManager.getInstance().register(it.attributes["id"]!!) }
        ExtensionPointName.create<FileTypeFactory>("com.intellij.fileTypeFactory").extensionList.forEach { it.createFileTypes(FileTypeConsumer()) }
        // <fileType name=… implementationClass=… fieldName=… extensions=…>: the instance in that static field, for those extensions.
        for (e in extensions("com.intellij.fileType")) FileTypeConsumer().consume(
            Class.forName(e.attributes["implementationClass"]).getField(e.attributes["fieldName"]!!).get(null) as com.intellij.openapi.fileTypes.FileType,
            e.attributes["extensions"] ?: "")
        children(root, "actions").forEach { registerActions(it, null) }
    }

    /** `<action>` and `<group>` elements: created, registered by id, added to their group and to `<add-to-group>` groups. */
    private fun registerActions(parent: Element, group: DefaultActionGroup?) {
        val manager = ActionManager.getInstance()
        for (e in children(parent, null)) {
            val action: AnAction = when (e.tagName) {
                "action" -> Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance() as AnAction
                "group" -> (if (e.hasAttribute("class")) Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance() as DefaultActionGroup
                    else DefaultActionGroup()).also { registerActions(e, it) }
                else -> continue
            }
            if (e.hasAttribute("text")) action.templatePresentation.text = e.getAttribute("text")
            if (e.hasAttribute("description")) action.templatePresentation.description = e.getAttribute("description")
            manager.registerAction(e.getAttribute("id"), action)
            group?.add(action)
            for (to in children(e, "add-to-group")) {
                val target = manager.getAction(to.getAttribute("group-id")) as? DefaultActionGroup
                    ?: DefaultActionGroup().also { manager.registerAction(to.getAttribute("group-id"), it) }
                target.add(action)
            }
        }
    }

    /** Registers the descriptor's project part: project listeners and project services. */
    fun registerProject(project: Project) {
        subscribe(project, "projectListeners")
        extensions("com.intellij.projectService").forEach { registerService(project, it) }
        for (ext in extensions("com.intellij.toolWindow")) {
            val factory = project.instantiate(Class.forName(ext.attributes["factoryClass"])) as ToolWindowFactory
            ToolWindowManager.getInstance(project).registerToolWindow(ext.attributes.getValue("id"), factory,
                ToolWindowAnchor.fromText(ext.attributes["anchor"] ?: "left"))
        }
    }

    private fun registerService(owner: ComponentManager, ext: Extension) {
        val impl = Class.forName(ext.attributes["serviceImplementation"])
        owner.registerService(ext.attributes["serviceInterface"]?.let { Class.forName(it) } ?: impl, impl)
    }

    private fun subscribe(owner: ComponentManager, tag: String) {
        for (section in children(root, tag)) for (l in children(section, "listener")) {
            val listenerClass = Class.forName(l.getAttribute("topic"))
            @Suppress("UNCHECKED_CAST")
            val topic = Topic(listenerClass.simpleName, listenerClass as Class<Any>)
            owner.getMessageBus().connect(owner).subscribe(topic, owner.instantiate(Class.forName(l.getAttribute("class"))))
        }
    }

    companion object {
        fun load(): PluginDescriptor {
            val stream = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                ?: error("META-INF/plugin.xml is not on the classpath")
            return PluginDescriptor(stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement })
        }

        fun children(parent: Element, tag: String?): List<Element> {
            val nodes = parent.childNodes
            return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
        }
    }
}
