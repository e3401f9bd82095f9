/*
 * Builds argument arrays for the hdc command-line tool, which CmdExecutor runs. Each array starts
 * with the resolved hdc path, usually followed by -t, the device id and a shell command. Every
 * builder except targets returns an empty array when the device id is blank. ProcessBuilder throws
 * on an empty command, so CmdExecutor.query then returns an empty list, while CmdExecutor.stream
 * would throw.
 */
package org.lorvenor.kmp.tools.ohos.log.base.hdc

import org.lorvenor.kmp.tools.ohos.log.base.checker.OptionChecker
import org.lorvenor.kmp.tools.ohos.log.global.GlobalData
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectPath

object CmdGenerator {
    /**
     * The path is resolved again on every builder call. The project from
     * OptionChecker.peekHdcProject wins over GlobalData.project, and with either one the path
     * comes from that project's DevEcoPathService. With neither, it falls back to toolchains/hdc
     * under OhosProjectPath's default path.
     */
    fun getHdcPath(): String {
        val project = OptionChecker.peekHdcProject() ?: GlobalData.project
        project?.let {
            return DevEcoPathService.getInstance(it).getHdcPath()
        }

        return OhosProjectPath.getDefaultDevEcoPathString() + "/sdk/default/openharmony/toolchains/hdc"
    }

    /**
     * Takes no device id, so it has no blank check and always yields three elements.
     */
    fun targets(): Array<String> = mutableListOf<String>().apply {
        add(getHdcPath())

        add("list")
        add("targets")
    }.toTypedArray()

    fun hiDumperList(device: String): Array<String> = if (device.isBlank()) emptyArray()
    else mutableListOf<String>().apply {
        add(getHdcPath())

        add("-t")
        add(device)
        add("shell")
        add("hidumper")
        add("-e")
        add("--list")
    }.toTypedArray()

    /**
     * recordId is appended as given, even when blank.
     */
    fun hiDumperDetail(device: String, recordId: String): Array<String> = if (device.isBlank()) emptyArray()
    else mutableListOf<String>().apply {
        add(getHdcPath())

        add("-t")
        add(device)
        add("shell")
        add("hidumper")
        add("-e")
        add("--print")
        add(recordId)
    }.toTypedArray()

    fun hiDumperServiceList(device: String): Array<String> = if (device.isBlank()) emptyArray()
    else mutableListOf<String>().apply {
        add(getHdcPath())

        add("-t")
        add(device)
        add("shell")
        add("hidumper")
        add("-s")
        add("1201")
        add("-a")
        // This is one argument that contains a space; ProcessBuilder does not split it, so hdc
        // receives it as a single token.
        add("-p Faultlogger")
    }.toTypedArray()

    fun hiDumperServiceDetail(device: String, fileName: String): Array<String> = if (device.isBlank()) emptyArray()
    else mutableListOf<String>().apply {
        add(getHdcPath())

        add("-t")
        add(device)
        add("shell")
        add("hidumper")
        add("-s")
        add("1201")
        add("-a")
        // fileName is folded into that same single argument, e.g. fileName a.log gives "-p
        // Faultlogger -f a.log".
        add("-p Faultlogger -f $fileName")
    }.toTypedArray()

    fun hiDumperDirList(device: String): Array<String> = if (device.isBlank()) emptyArray()
    else mutableListOf<String>().apply {
        add(getHdcPath())

        add("-t")
        add(device)
        add("shell")
        add("ls")
        add("/data/log/faultlog/faultlogger")
    }.toTypedArray()

    fun hiDumperDirDetail(device: String, fileName: String): Array<String> = if (device.isBlank()) emptyArray()
    else mutableListOf<String>().apply {
        add(getHdcPath())

        add("-t")
        add(device)
        add("shell")
        add("cat")
        // fileName is joined onto the directory that hiDumperDirList lists, e.g. x.log gives
        // /data/log/faultlog/faultlogger/x.log.
        add("/data/log/faultlog/faultlogger/$fileName")
    }.toTypedArray()

    fun packages(device: String): Array<String> = if (device.isBlank()) emptyArray()
    else mutableListOf<String>().apply {
        add(getHdcPath())

        add("-t")
        add(device)
        add("shell")
        add("bm")
        add("dump")
        add("-a")
    }.toTypedArray()

    fun processes(device: String): Array<String> = if (device.isBlank()) emptyArray()
    else mutableListOf<String>().apply {
        add(getHdcPath())

        add("-t")
        add(device)
        add("shell")
        add("ps")
        add("-ef")
    }.toTypedArray()

    fun hiLog(device: String, pid: String, logLevel: String): Array<String> =
        if (device.isBlank()) emptyArray()
        else mutableListOf<String>().apply {
            add(getHdcPath())

            add("-t")
            add(device)
            add("shell")
            add("hilog")

            // 按进程号过滤日志
            if (pid.isNotBlank()) {
                add("-P")
                add(pid)
            }

            // 设置打印日志级别 启动日志过滤 Debug、Info、Warn、Error、Fatal
            if (logLevel.isNotBlank()) {
                add("-L")
                add(logLevel)
            }
        }.toTypedArray()
}
