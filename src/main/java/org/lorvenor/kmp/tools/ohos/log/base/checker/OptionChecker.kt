/*
 * Tracks which projects have log watching open and, once start() runs, polls on a background
 * thread every five seconds. Each poll copies the watched set, drops disposed projects, and for
 * each remaining one fetches device targets and passes them to the HiLog and FaultLog tab
 * generators. That work runs inside runWithHdcProject, so code on the same thread can read the
 * current project through peekHdcProject.
 */
package org.lorvenor.kmp.tools.ohos.log.base.checker

import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.LinkedHashSet
import kotlin.collections.ArrayDeque
import org.lorvenor.kmp.tools.ohos.log.base.service.CmdQueryService
import org.lorvenor.kmp.tools.ohos.log.faultlog.FaultLogTabGenerator
import org.lorvenor.kmp.tools.ohos.log.hilog.HiLogTabGenerator

object OptionChecker {
    /**
     * Insertion-ordered and synchronized; iterating it needs the set's lock, which check() takes
     * while copying.
     */
    private val logWatchingProjects: MutableSet<Project> =
        Collections.synchronizedSet(LinkedHashSet())
    // Per-thread stack of the projects whose HDC commands are currently running
    private val hdcProjectStack = ThreadLocal<ArrayDeque<Project>>()
    var checkThread: Thread? = null

    fun start() {
        // Once a thread is stored, later calls return without launching another.
        if (null != checkThread) return
        checkThread = Thread {
            while (true) {
                // Any exception from a poll is swallowed so the loop keeps running; the loop has
                // no exit.
                try {
                    check()
                } catch (_: Exception) {
                }
                Thread.sleep(5000)
            }
        }
        checkThread?.start()
    }

    fun open(project: Project) {
        logWatchingProjects.add(project)
    }

    fun close(project: Project) {
        logWatchingProjects.remove(project)
    }

    fun isAllow(): Boolean {
        return logWatchingProjects.isNotEmpty()
    }

    fun isAllowedProject(project: Project): Boolean {
        return logWatchingProjects.contains(project)
    }

    fun peekHdcProject(): Project? {
        return hdcProjectStack.get()?.lastOrNull()
    }

    fun runWithHdcProject(project: Project, block: () -> Unit) {
        // Nested calls push onto the same stack, so peekHdcProject returns the innermost project.
        val stack = hdcProjectStack.get() ?: ArrayDeque<Project>().also { hdcProjectStack.set(it) }
        stack.addLast(project)
        try {
            block()
        } finally {
            stack.removeLastOrNull()
            // Dropping the ThreadLocal when empty makes peekHdcProject return null outside any
            // block.
            if (stack.isEmpty()) {
                hdcProjectStack.remove()
            }
        }
    }

    fun check() {
        // Working on a copy lets the loop remove disposed projects and run queries without holding
        // the lock.
        val projectsToCheck = synchronized(logWatchingProjects) {
            logWatchingProjects.toList()
        }
        if (projectsToCheck.isEmpty()) return

        for (project in projectsToCheck) {
            if (project.isDisposed) {
                logWatchingProjects.remove(project)
                continue
            }
            runWithHdcProject(project) {
                val targets = CmdQueryService.getTargets()
                HiLogTabGenerator.checkOptions(project, targets)
                FaultLogTabGenerator.checkOptions(project, targets)
            }
        }
    }
}
