/*
 * Runs device commands built by CmdGenerator through CmdExecutor and turns their output lines into
 * devices, hidumper records, package names and processes. Every query first gets the command
 * parameters and returns an empty list when they are empty, so no command runs. List queries parse
 * the output line by line and drop lines the parsers reject, while detail queries return the raw
 * lines. getPackageMap runs two queries, packages and processes, and pairs each process with a
 * package.
 */
package org.lorvenor.kmp.tools.ohos.log.base.service

import org.lorvenor.kmp.tools.ohos.log.base.dto.DeviceEntry
import org.lorvenor.kmp.tools.ohos.log.base.dto.HiDumperList
import org.lorvenor.kmp.tools.ohos.log.base.dto.ProcessEntry
import org.lorvenor.kmp.tools.ohos.log.base.hdc.CmdExecutor
import org.lorvenor.kmp.tools.ohos.log.base.hdc.CmdGenerator
import org.lorvenor.kmp.tools.ohos.log.faultlog.parser.HiDumperListParser
import org.lorvenor.kmp.tools.ohos.log.faultlog.parser.ProcessParser

/**
 * 命令查询服务
 * 计算负载: getTargets I / getTableHiDumperList,  getPackages I / getProcesses I / getPackageMap  I*I
 */
object CmdQueryService {

    fun getTargets(): List<DeviceEntry> {
        val result =  CmdExecutor.query(*CmdGenerator.targets())
        // A single "[Empty]" line is how the device list reports that there are no devices.
        if (result.size == 1 && result[0].trim() == "[Empty]") {
            return emptyList()
        }
        // Lines that mention Unauthorized are dropped, and every other line becomes one
        // DeviceEntry.
        return result.filter { !it.contains("Unauthorized") }.stream().map { DeviceEntry(it) }.toList()
    }

    fun getTableHiDumperList(device: String): List<HiDumperList>  {
        try {
            val params = CmdGenerator.hiDumperList(device)
            if (params.isEmpty()) return emptyList()

            val result = mutableListOf<HiDumperList>()
            val lines =  CmdExecutor.query(*params)

            // Starts at index 1, so the first output line is never parsed.
            for (i in 1 until lines.size){
                val line = lines[i].trim()
                if (line.isNotEmpty()){
                    HiDumperListParser.parseTable(line)?.let { result.add(it) }
                }
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    fun getServiceHiDumperList(device: String): List<HiDumperList> {
        try {
            val params = CmdGenerator.hiDumperServiceList(device)
            if (params.isEmpty()) return emptyList()

            val result = mutableListOf<HiDumperList>()
            val lines =  CmdExecutor.query(*params)

            for (line in lines){
                if (line.trim().isNotEmpty()){
                    // Parse errors are caught per line, so a malformed line is skipped instead of
                    // emptying the whole result as in getTableHiDumperList.
                    try {
                        HiDumperListParser.parseService(line.trim())?.let { result.add(it) }
                    } catch (_: Exception) {}
                }
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    fun getDirHiDumperList(device: String): List<HiDumperList> {
        try {
            val params = CmdGenerator.hiDumperDirList(device)
            if (params.isEmpty()) return emptyList()

            val result = mutableListOf<HiDumperList>()
            val lines =  CmdExecutor.query(*params)

            for (line in lines){
                if (line.trim().isNotEmpty()){
                    try {
                        HiDumperListParser.parseDir(line.trim())?.let { result.add(it) }
                    } catch (_: Exception) {}
                }
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    /**
     * Returns the command output as is, without parsing.
     */
    fun getTableHiDumperDetail(device: String, recordId: String): List<String> {
        val params = CmdGenerator.hiDumperDetail(device, recordId)
        if (params.isEmpty()) return emptyList()
        return CmdExecutor.query(*params)
    }

    fun getServiceHiDumperDetail(device: String, recordId: String): List<String> {
        val params = CmdGenerator.hiDumperServiceDetail(device, recordId)
        if (params.isEmpty()) return emptyList()
        return CmdExecutor.query(*params)
    }

    fun getDirHiDumperDetail(device: String, recordId: String): List<String> {
        val params = CmdGenerator.hiDumperDirDetail(device, recordId)
        if (params.isEmpty()) return emptyList()
        return CmdExecutor.query(*params)
    }

    fun getPackages(device: String): List<String> {
        val params = CmdGenerator.packages(device)
        if (params.isEmpty()) return emptyList()
        val packages = CmdExecutor.query(*params)
        // Drops the first output line, then trims the rest and removes blank lines.
        return packages.drop(1)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun getProcesses(device: String): List<ProcessEntry> {
        val params = CmdGenerator.processes(device)
        if (params.isEmpty()) return emptyList()
        val processLines = CmdExecutor.query(*params)
        val processes = mutableListOf<ProcessEntry>()
        // Skips the first output line, and leaves out lines for which ProcessParser returns null.
        for (line in processLines.drop(1)) {
            ProcessParser.parse(line)?.let { processes.add(it) }
        }
        return processes
    }

    fun getPackageMap(device: String): List<Pair<String,ProcessEntry>>{
        val result = mutableListOf<Pair<String,ProcessEntry>>()
        val packages = getPackages(device)
        // Returning here skips the process query when there are no packages.
        if (packages.isEmpty()) return result
        val processes = getProcesses(device)
        if (processes.isEmpty()) return result
        // Each process is paired with at most one package: the longest one whose name occurs in
        // its command. For example, cmd "com.a.b:svc" with packages [com.a, com.a.b]
        // pairs with com.a.b.
        val packagesByLength = packages.sortedByDescending { it.length }
        processes.forEach processLoop@{process->
            packagesByLength.forEach { packageName->
                if (process.cmd.contains(packageName)) {
                    result.add(packageName to process)
                    return@processLoop
                }
            }
        }
        return result
    }

}
