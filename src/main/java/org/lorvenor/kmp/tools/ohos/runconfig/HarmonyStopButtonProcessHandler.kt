/*
 * Stops a run by forcibly killing the local script's process tree, then running hdc force-stop for
 * the bundle on the device in the background. destroyProcessImpl sets the order: tree kill, base
 * destroy, then a pooled-thread force-stop that reports termination with code 0 if nothing has
 * reported it yet. The underlying Process is found by reflection on the handler's fields, and stop
 * progress is echoed to the run console as system text.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.io.File

/**
 * 点击运行窗口「停止」时：先按进程树强制结束脚本及其子进程，
 * 再异步执行 hdc force-stop 在设备上关闭应用。
 */
internal class HarmonyStopButtonProcessHandler(
    commandLine: GeneralCommandLine,
    private val deviceId: String,
    private val bundleName: String,
    private val hdcPath: String,
) : KillableColoredProcessHandler(commandLine) {

    override fun onOSProcessTerminated(exitCode: Int) {
        // 退出码为 0 时不交给基类处理
        if (exitCode == 0) return
        super.onOSProcessTerminated(exitCode)
    }

    override fun destroyProcess() {
        super.destroyProcess()
    }

    override fun destroyProcessImpl() {
        // 先强制结束整个进程树
        destroyProcessTreeForcibly()
        super.destroyProcessImpl()

        // Force-stop runs later on a pooled thread, after the local tree is gone; if termination has not
        // been reported by then, report it with code 0.
        ApplicationManager.getApplication().executeOnPooledThread {
            runForceStop()
            if (!isProcessTerminated) {
                notifyProcessTerminated(0)
            }
        }
    }

    /** 先 destroyForcibly 所有子进程，再 destroyForcibly 主进程并 waitFor。 */
    private fun destroyProcessTreeForcibly() {
        // With no Process found, the tree kill is skipped and stopping continues with the base
        // destroy.
        val process = getProcessFromHandler() ?: return
        try {
            // Descendants are listed while the parent is still alive, because after it exits its
            // children can be reparented and no longer appear under it.
            process.toHandle().descendants().forEach { it.destroyForcibly() }
            // waitFor blocks until the main process has exited, so the base destroy and the
            // force-stop start only after that.
            process.destroyForcibly().waitFor()
        } catch (e: Exception) {
            // Failures are only logged at debug level, so the base destroy and the force-stop
            // still run.
            LOG.debug("destroyProcessTreeForcibly: ${e.message}")
        }
    }

    /** 通过反射沿类层级取内部 Process（字段名可能为 myProcess 或 process）。 */
    private fun getProcessFromHandler(): Process? {
        // Starts at the runtime class and climbs superclasses; the first listed field holding a
        // Process wins, and a field that is null or of another type is passed over.
        var cls: Class<*>? = javaClass
        val fieldNames = listOf("myProcess", "process")
        while (cls != null) {
            for (name in fieldNames) {
                try {
                    val field = cls.getDeclaredField(name)
                    field.isAccessible = true
                    val p = field.get(this)
                    if (p is Process) return p
                } catch (e: NoSuchFieldException) {
                }
            }
            cls = cls.superclass
        }
        return null
    }

    /** 在设备上强制停止应用（force-stop）。 */
    private fun runForceStop() {
        LOG.info("runForceStop: bundleName=$bundleName deviceId=$deviceId hdcPath=$hdcPath")
        try {
            val hdcFile = File(hdcPath)
            // A missing hdc file skips the device command and reports this to the console and the
            // log.
            if (!hdcFile.exists()) {
                console("[Stop] HDC not found at $hdcPath, skip force-stop")
                LOG.warn("HDC not found at $hdcPath, skip force-stop")
                return
            }
            // Runs hdc -t deviceId shell aa force-stop bundleName against the chosen device.
            val pb = ProcessBuilder(
                hdcPath,
                "-t", deviceId,
                "shell", "aa", "force-stop", bundleName,
            )
            val p = pb.start()
            // The message below is printed once the command finishes, whatever exit code it
            // returned, since that value is not read.
            p.waitFor()
            console("[Stop] Executed force-stop for $bundleName on device $deviceId")
            LOG.info("Executed force-stop for $bundleName on device $deviceId")
        } catch (e: Exception) {
            console("[Stop] Failed to run force-stop: ${e.message}")
            LOG.warn("Failed to run force-stop: ${e.message}", e)
        }
    }

    private fun console(msg: String) {
        // Text goes to the run console as SYSTEM output, apart from the script's own stdout and
        // stderr.
        notifyTextAvailable(msg + "\n", ProcessOutputTypes.SYSTEM)
    }

    companion object {
        private val LOG = Logger.getInstance(HarmonyStopButtonProcessHandler::class.java)
    }
}
