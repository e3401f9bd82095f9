/*
 * Decides which debugger stack frames to show and keeps each frame's position in the full stack.
 * visibleFrames asks isLibraryOrExternalFrame about each frame. That check first runs quick tests
 * on the frame name. Only if none of them match does it fall back to the frame's file path, which
 * is resolved to a VirtualFile and classified with the project's ProjectFileIndex.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

import java.nio.file.Files
import java.nio.file.Paths

/**
 * Decides which call-stack frames should be hidden from the IDE debugger
 * frame panel. The top frame is always kept.
 */
object LLDBStackFrameFilter {

    /**
     * Returns (index, frame) pairs so callers can still refer to a frame by its place in the full
     * stack. For example, in a stack of 4 where frames 1 and 2 are library code, the result holds
     * indices 0 and 3.
     */
    fun visibleFrames(fullStack: List<StackFrame>, project: Project?): List<Pair<Int, StackFrame>> {
        if (fullStack.isEmpty()) return emptyList()
        return fullStack
            .mapIndexed { index, frame -> index to frame }
            .filter { (index, frame) ->
                index == 0 || !isLibraryOrExternalFrame(frame, project)
            }
    }

    /**
     * Name checks run before any path lookup, so a frame whose name matches a pattern is hidden
     * even if its file is in project sources. A null or disposed project, an unresolvable path, or
     * a file outside both content and library roots keeps the frame visible.
     */
    fun isLibraryOrExternalFrame(frame: StackFrame, project: Project?): Boolean {
        val name = frame.name
        if (matchesInlinedSyntheticFrame(name)) return true
        if (matchesComposeCompilerScaffoldFrame(name)) return true

        if (matchesKotlinNativeLibraryPrefix(name)) return true
        if (matchesCommonSystemMangler(name)) return true


        val path = frame.file.trim()
        // A frame with no source path has nothing to navigate to, so it counts as external.
        if (path.isEmpty()) return true
        if (project == null || project.isDisposed) return false

        // Map to a VirtualFile, then ask IJ which bucket the file lives in.
        // isInContent == project sources → always show.
        // isInLibraryClasses / isInLibrarySource == library files → hide.
        val file = resolveVirtualFile(path) ?: return false
        val index = ProjectFileIndex.getInstance(project)
        if (index.isInContent(file))
            return false
        if (index.isInLibraryClasses(file) || index.isInLibrarySource(file))
            return true
        return false
    }

    private fun matchesInlinedSyntheticFrame(name: String): Boolean {
        val n = name.trim()
        if (n.contains("<inlined-out", ignoreCase = true)) return true
        if (n.contains("<inlined-lambda", ignoreCase = true)) return true
        return false
    }

    private fun matchesComposeCompilerScaffoldFrame(name: String): Boolean {
        val n = name.trim()
        if (n.contains("#sourceInformation", ignoreCase = true)) return true
        if (n.contains("#registerSourceInformation", ignoreCase = true)) return true
        return false
    }

    /**
     * The package is the text between "kfun:" and the first '#'. For example,
     * "kfun:kotlin.collections#map" gives "kotlin.collections", which matches. Requiring an exact
     * name or a trailing dot stops "kotlinfoo" from matching.
     */
    private fun matchesKotlinNativeLibraryPrefix(name: String): Boolean {
        if (!name.startsWith("kfun:")) return false
        val qual = name.removePrefix("kfun:").substringBefore('#')
        return qual == "kotlin" || qual.startsWith("kotlin.") || qual == "kotlinx" || qual.startsWith("kotlinx.")
            || qual == "androidx" || qual.startsWith("androidx.") || qual == "org.jetbrains" || qual.startsWith("org.jetbrains.")
            || qual == "java" || qual.startsWith("java.") || qual == "jdk" || qual.startsWith("jdk.") || qual == "sun" || qual.startsWith("sun.")
    }

    private fun matchesCommonSystemMangler(name: String): Boolean {
        if (name.startsWith("std::")) return true
        if (name.contains("libc.") || name.contains("libc++")) return true
        if (name.startsWith("__") && (name.contains("pthread") || name.contains("clone"))) return true
        return false
    }

    /**
     * An existing regular file is normalized and looked up by its NIO path. Otherwise, or when
     * Paths.get throws on a malformed path, the raw string goes to findFileByPath.
     */
    private fun resolveVirtualFile(path: String): VirtualFile? {
        return try {
            val p = Paths.get(path)
            val local = LocalFileSystem.getInstance()
            if (Files.isRegularFile(p)) local.findFileByNioFile(p.normalize())
            else local.findFileByPath(path)
        } catch (_: Exception) {
            LocalFileSystem.getInstance().findFileByPath(path)
        }
    }
}
