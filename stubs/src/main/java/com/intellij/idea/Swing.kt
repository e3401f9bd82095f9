// Stand-in IDE helpers to find, lay out and paint the plug-in's Swing components, as a user sees them.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationManager
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JLabel

internal inline fun <reified T> find(root: Component): List<T> = all(root).filterIsInstance<T>()

internal fun all(root: Component): List<Component> = listOf(root) + ((root as? Container)?.components?.flatMap(::all) ?: listOf())

/** The component placed after the label with that text in the label's container. */
internal fun after(root: Component, label: String): Component {
    val l = find<JLabel>(root).firstOrNull { it.text == label } ?: error("no label '$label'")
    val siblings = l.parent.components
    return siblings[siblings.indexOf(l) + 1]
}

internal fun layOut(c: Component) {
    c.doLayout()
    (c as? Container)?.components?.forEach(::layOut)
}

internal fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

/** Lays the component out at that size and paints it on white into a PNG file. */
internal fun paintPng(c: Component, width: Int, height: Int, file: File) {
    val image = onEdt {
        c.setSize(width, height)
        layOut(c)
        BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also { img ->
            val g = img.createGraphics()
            g.color = Color.WHITE
            g.fillRect(0, 0, width, height)
            c.paint(g)
            g.dispose()
        }
    }
    file.absoluteFile.also { it.parentFile.mkdirs(); ImageIO.write(image, "png", it) }
}
