/*
 * Runs commands as child processes: query gathers all stdout lines and waits for exit, while
 * stream passes each line to a callback on a new thread and returns the process and thread so the
 * caller can end them.
 */
package org.lorvenor.kmp.tools.ohos.log.base.hdc

/**
 * 命令执行器
 */
object CmdExecutor {
    /**
     * 执行一次结束就返回的操作
     */
    fun query(vararg args: String): List<String> {
        return try {
            ProcessBuilder(*args).start().run {
                val result = inputStream.bufferedReader().readLines()
                waitFor()
                result
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * 执行一个由用户排除控制结束的操作
     */
    fun stream(onLine: (String) -> Unit, args: List<String>): Pair<Process, Thread> {
        val childProcess = ProcessBuilder(args).start()

        val thread = Thread {
            childProcess.inputStream.bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    if (Thread.currentThread().isInterrupted) return@forEach
                    // An interrupt only skips the remaining callbacks; reading goes on until the
                    // stream ends, such as when the returned process is destroyed.
                    onLine(line)
                }
            }
        }
        thread.start()
        return childProcess to thread
    }

    /**
     * 执行一个由用户排除控制结束的操作
     */
    fun stream(onLine: (String) -> Unit, vararg args: String): Pair<Process, Thread> =
        stream(onLine, args.asList())
}
