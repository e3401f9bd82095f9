@file:JvmName("ExtensionsKt")

package org.lorvenor.kmp.tools.wizard.common

import com.android.tools.idea.wizard.template.Thumb
import java.net.URI
import java.net.URL

fun getImage(className: String, imagePath: String): Thumb = Thumb {
    val iconFile = "$imagePath.png"
    // The local classpath lookups are tried first, and the remote URL is used only when all of
    // them return null.
    resolveIconUrl(className, iconFile)
        ?: networkFallbackUrl(imagePath)
}

@Suppress("EXPERIMENTAL_API_USAGE_ERROR")
private fun resolveIconUrl(className: String, iconFile: String): URL? {
    val resourcePath = "icons/$iconFile"
    // Class.getResource needs the leading slash to resolve from the classpath root, while
    // ClassLoader.getResource takes the path without it.
    val absolutePath = "/icons/$iconFile"

    // 1) Try resolving via this module's class, its class loader, then the thread's context class loader
    Extensions::class.java.getResource(absolutePath)?.let { return it }
    Extensions::class.java.classLoader?.getResource(resourcePath)?.let { return it }
    Thread.currentThread().contextClassLoader?.getResource(resourcePath)?.let { return it }

    // 2) Fallback to the ${className}Kt class in the projectwizard package, if it exists
    return try {
        val callingClass = Class.forName("org.lorvenor.kmp.tools.wizard.projectwizard.${className}Kt")
        callingClass.getResource(absolutePath)
            ?: callingClass.classLoader?.getResource(resourcePath)
    } catch (e: ClassNotFoundException) {
        // Only a missing class is treated as "not found". Other failures propagate.
        null
    }
}

private fun networkFallbackUrl(imagePath: String): URL =
    URI("https://assets.example/$imagePath.png").toURL()
