/*
 * Fills debugger tree nodes with variables in pages of 30 children, adding one page at a time and
 * offering the rest through the node's "more" link. For frame locals, fetchPage asks
 * serviceWrapper for one page, then moves to the EDT, where appendFrameLocalChunk adds the
 * children. If more remain, appendFrameLocalChunk registers a callback that fetches the next page
 * on a pooled thread and calls itself again. Each step first checks
 * serviceWrapper.variableTreeEpoch against the fetch's epoch, and also checks whether the engine
 * has stopped or the project is disposed, so results from a replaced fetch are dropped. A running
 * count of inline hints is passed from page to page, so maxInlineHints caps the whole fetch and
 * not each page, while nested variables already held in a list are paged by sublist.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList

/**
 * Chunked [XCompositeNode] population.
 */
internal object LLDBVariableTreePaging {

    private val LOG = Logger.getInstance(LLDBVariableTreePaging::class.java)

    /** IntelliJ [XCompositeNode] batch size (also used for nested stored children). */
    private const val VARIABLE_TREE_PAGE_SIZE = 30

    /** Page size, never below 1. */
    private val pageSize: Int
        get() = VARIABLE_TREE_PAGE_SIZE.coerceAtLeast(1)

    /**
     * Fetches frame locals page by page and appends them to [node]; [onInlineHint] is called
     * for at most [maxInlineHints] variables.
     */
    fun loadFrameLocalsWithPagedJniFetch(
        node: XCompositeNode,
        process: LLDBDebugProcess,
        serviceWrapper: LLDBServiceWrapper,
        frameIndex: Int,
        lldbFrameSourcePath: String,
        lldbFrameLine: Int,
        projectBasePath: String?,
        fetchEpoch: Int,
        fetchStartedAtMs: Long,
        maxInlineHints: Int,
        onInlineHint: (Variable) -> Unit
    ) {
        // Starts at filtered index 0 with no hints used, so the hint cap counts from the first
        // variable of the whole fetch.
        fetchPage(
            process, serviceWrapper, fetchEpoch, frameIndex, lldbFrameSourcePath,
            lldbFrameLine, projectBasePath, startFilteredIndex = 0,
            node = node,
            fetchStartedAtMs = fetchStartedAtMs,
            hintsUsed = 0,
            maxInlineHints = maxInlineHints,
            onInlineHint = onInlineHint
        )
    }

    /**
     * Requests one page starting at startFilteredIndex and hands it to appendFrameLocalChunk on
     * the EDT; it does not loop itself, because later pages come only from the tooManyChildren
     * callback.
     */
    private fun fetchPage(
        process: LLDBDebugProcess,
        serviceWrapper: LLDBServiceWrapper,
        fetchEpoch: Int,
        frameIndex: Int,
        lldbFrameSourcePath: String,
        lldbFrameLine: Int,
        projectBasePath: String?,
        startFilteredIndex: Int,
        node: XCompositeNode,
        fetchStartedAtMs: Long,
        hintsUsed: Int,
        maxInlineHints: Int,
        onInlineHint: (Variable) -> Unit
    ) {
        if (process.isEngineStopped || process.session.project.isDisposed) {
            return
        }
        // Once a newer fetch has moved the epoch on, this fetch stops before calling the service.
        if (serviceWrapper.variableTreeEpoch != fetchEpoch) {
            return
        }

        val chunkStart = startFilteredIndex
        serviceWrapper.getFrameVariablesPage(
            frameIndex,
            chunkStart,
            pageSize,
            lldbFrameSourcePath,
            lldbFrameLine,
            projectBasePath,
            fetchEpoch
        ) { total, chunk, staleAborted ->
            if (staleAborted) {
                // The service reported the request as stale, so nothing is appended to the node.
                return@getFrameVariablesPage
            }
            // Timing is logged for the first page only, and only when a start time was given; 0
            // means no timing.
            if (startFilteredIndex == 0 && fetchStartedAtMs != 0L) {
                val ms = System.currentTimeMillis() - fetchStartedAtMs
                LOG.info("getFrameVariablesPage first page: chunk=${chunk.size} total=$total (${ms}ms)")
            }
            // The epoch and lifecycle are checked again on the EDT because they can change while
            // the block waits in the queue.
            continueOnEdt(process) {
                if (serviceWrapper.variableTreeEpoch != fetchEpoch) {
                    return@continueOnEdt
                }
                if (process.isEngineStopped || process.session.project.isDisposed) {
                    return@continueOnEdt
                }
                // A failure is logged and shown as the node's error message; the inner catch
                // swallows anything setErrorMessage itself throws.
                try {
                    appendFrameLocalChunk(
                        node, process, serviceWrapper, frameIndex, lldbFrameSourcePath, lldbFrameLine,
                        projectBasePath, fetchEpoch, total, chunk, chunkStart, maxInlineHints,
                        hintsUsed, onInlineHint
                    )
                } catch (e: Exception) {
                    LOG.error("Failed to append frame locals page", e)
                    try {
                        node.setErrorMessage("Failed to display variables: ${e.message}")
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    /**
     * Adds one page of locals as children of the node and gives inline hints to variables in order
     * until maxInlineHints is reached, then carries the count as localHints into the next page.
     */
    private fun appendFrameLocalChunk(
        node: XCompositeNode,
        process: LLDBDebugProcess,
        serviceWrapper: LLDBServiceWrapper,
        frameIndex: Int,
        lldbFrameSourcePath: String,
        lldbFrameLine: Int,
        projectBasePath: String?,
        fetchEpoch: Int,
        total: Int,
        chunk: List<Variable>,
        chunkStartFilteredIndex: Int,
        maxInlineHints: Int,
        inlineHintsUsed: Int,
        onInlineHint: (Variable) -> Unit
    ) {
        // Ending the list on an empty page also stops endFiltered from equalling chunkStart, which
        // would request the same start index again.
        if (total == 0 || chunk.isEmpty()) {
            node.addChildren(XValueChildrenList.EMPTY, true)
            return
        }
        val children = XValueChildrenList(chunk.size)
        var localHints = inlineHintsUsed
        for (v in chunk) {
            children.add(v.name, LLDBValue.create(process, v))
            // With maxInlineHints 5, 0 used and a page of 30, the first 5 variables get hints and
            // localHints becomes 5, so later pages give none.
            if (localHints < maxInlineHints) {
                onInlineHint(v)
                localHints++
            }
        }
        // With start 30, 30 variables and total 75, endFiltered is 60 and 15 remain; the next page
        // starts at 60, reaches 75 and closes the node.
        val endFiltered = chunkStartFilteredIndex + chunk.size
        // The check uses >= so a total at or below the fetched count also closes the node.
        if (endFiltered >= total) {
            node.addChildren(children, true)
            return
        }
        // Passing last = false keeps the node open for later pages.
        node.addChildren(children, false)
        val remaining = total - endFiltered
        // The callback runs only when the user asks for the remaining children.
        node.tooManyChildren(remaining) {
            // The page request runs on a pooled thread, not on the thread that invoked the
            // callback.
            ApplicationManager.getApplication().executeOnPooledThread {
                if (process.isEngineStopped || process.session.project.isDisposed) {
                    return@executeOnPooledThread
                }
                if (serviceWrapper.variableTreeEpoch != fetchEpoch) {
                    return@executeOnPooledThread
                }
                // Starts at endFiltered and passes the running localHints on, so the hint cap
                // holds across pages.
                serviceWrapper.getFrameVariablesPage(
                    frameIndex,
                    endFiltered,
                    pageSize,
                    lldbFrameSourcePath,
                    lldbFrameLine,
                    projectBasePath,
                    fetchEpoch
                ) { t2, c2, staleAborted ->
                    if (staleAborted) {
                        return@getFrameVariablesPage
                    }
                    // Uses the same EDT hop and re-checks as fetchPage.
                    continueOnEdt(process) {
                        if (serviceWrapper.variableTreeEpoch != fetchEpoch) {
                            return@continueOnEdt
                        }
                        if (process.isEngineStopped || process.session.project.isDisposed) {
                            return@continueOnEdt
                        }
                        try {
                            appendFrameLocalChunk(
                                node, process, serviceWrapper, frameIndex, lldbFrameSourcePath, lldbFrameLine,
                                projectBasePath, fetchEpoch, t2, c2, endFiltered, maxInlineHints,
                                localHints, onInlineHint
                            )
                        } catch (e: Exception) {
                            LOG.error("Failed to append frame locals (paged follow-up)", e)
                            try {
                                node.setErrorMessage("Failed to display variables: ${e.message}")
                            } catch (_: Throwable) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pages an in-memory list of nested children into the node and names each child by
     * displayNameForIndex, using the child's index in the whole list.
     */
    fun addNestedVariablesInPages(
        node: XCompositeNode,
        process: LLDBDebugProcess,
        variables: List<Variable>,
        displayNameForIndex: (index: Int, variable: Variable) -> String
    ) {
        addNestedPage(node, process, variables, 0, displayNameForIndex)
    }

    private fun addNestedPage(
        node: XCompositeNode,
        process: LLDBDebugProcess,
        all: List<Variable>,
        startIndex: Int,
        displayNameForIndex: (Int, Variable) -> String
    ) {
        // For 70 variables the pages are [0,30), [30,60) and [60,70).
        val end = minOf(startIndex + pageSize, all.size)
        val chunk = all.subList(startIndex, end)
        val children = XValueChildrenList()
        for (i in chunk.indices) {
            // The index is global, not relative to the chunk, so names stay consistent across
            // pages.
            val globalIdx = startIndex + i
            val v = chunk[i]
            val dispName = displayNameForIndex(globalIdx, v)
            // The display name is applied to a copy, so the entries of all keep their own names.
            children.add(LLDBValue.create(process, v.copy(name = dispName)))
        }
        if (end >= all.size) {
            node.addChildren(children, true)
            return
        }
        node.addChildren(children, false)
        val remaining = all.size - end
        // The next page is built only on request, on the EDT under a read action.
        node.tooManyChildren(remaining) {
            continueOnEdt(process) {
                addNestedPage(node, process, all, end, displayNameForIndex)
            }
        }
    }

    /**
     * Every deferred tree update here goes through this, so it is skipped once the engine has
     * stopped or the project is disposed, and errors are logged rather than thrown.
     */
    private fun continueOnEdt(process: LLDBDebugProcess, block: () -> Unit) {
        LldbXDebuggerReadSafety.invokeLaterWithRead(process, block)
    }
}
