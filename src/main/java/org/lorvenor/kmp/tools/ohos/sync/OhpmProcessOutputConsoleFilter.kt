/*
 * Splits streamed process output into lines, keeping a separate buffer for each stream, strips
 * ANSI codes and passes each line to onPrint. Stderr lines are tagged as error output. Callers
 * feed chunks through onChunk and must call flushTail once output ends, so that an unterminated
 * last line is still emitted. A line that mentions ohpm, CaseSensitive and DEBUG together is
 * printed once, as normal output, and dropped every time after that.
 */
package org.lorvenor.kmp.tools.ohos.sync

import com.intellij.execution.ui.ConsoleViewContentType
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncConsole

/**
 * Streams combined stdout/stderr: prints only the first ohpm CaseSensitive + DEBUG noise line, then forwards the rest.
 */
internal class OhpmProcessOutputConsoleFilter(
    private val onPrint: (String, ConsoleViewContentType) -> Unit,
) {
    private val stdOutBuf = StringBuilder()
    private val stdErrBuf = StringBuilder()
    /**
     * Shared by both streams, so a matching noise line on stdout also suppresses later ones on
     * stderr.
     */
    private var caseSensitiveNoisePrinted = false

    fun onChunk(text: String, isStdErr: Boolean) {
        val buf = if (isStdErr) stdErrBuf else stdOutBuf
        buf.append(text)
        flushCompleteLines(buf, isStdErr)
    }

    fun flushTail() {
        flushRemainder(stdOutBuf, false)
        flushRemainder(stdErrBuf, true)
    }

    private fun flushCompleteLines(buf: StringBuilder, isStdErr: Boolean) {
        while (true) {
            val s = buf.toString()
            // Example: a buffer holding "a\nb" emits "a\n" and keeps "b" until the next chunk or
            // flushTail.
            val idx = s.indexOf('\n')
            if (idx < 0) break
            val lineWithNl = s.substring(0, idx + 1)
            buf.delete(0, idx + 1)
            emitLine(lineWithNl, isStdErr)
        }
    }

    private fun flushRemainder(buf: StringBuilder, isStdErr: Boolean) {
        if (buf.isEmpty()) return
        val rest = buf.toString()
        buf.clear()
        emitLine(rest, isStdErr)
    }

    private fun emitLine(segment: String, isStdErr: Boolean) {
        // Matching uses the trimmed, ANSI-stripped text, and a trailing \r is dropped. Whether the
        // segment ended with \n is passed on separately, so the newline is added back on output.
        val lineCore = segment.trimEnd('\n', '\r')
        val plain = OhosSyncConsole.stripAnsiForPlainSwing(lineCore)
        if (plain.contains("ohpm", ignoreCase = true) &&
            plain.contains("CaseSensitive", ignoreCase = true) &&
            plain.contains("DEBUG", ignoreCase = true)
        ) {
            if (caseSensitiveNoisePrinted) return
            caseSensitiveNoisePrinted = true
            printStrippedLine(lineCore, segment.endsWith("\n"), ConsoleViewContentType.NORMAL_OUTPUT)
            return
        }
        val type = if (isStdErr) {
            ConsoleViewContentType.ERROR_OUTPUT
        } else {
            ConsoleViewContentType.NORMAL_OUTPUT
        }
        printStrippedLine(lineCore, segment.endsWith("\n"), type)
    }

    private fun printStrippedLine(lineCore: String, endsWithNewline: Boolean, type: ConsoleViewContentType) {
        val stripped = OhosSyncConsole.stripAnsiForPlainSwing(lineCore)
        val withNl = if (endsWithNewline) "$stripped\n" else stripped
        onPrint(withNl, type)
    }
}
