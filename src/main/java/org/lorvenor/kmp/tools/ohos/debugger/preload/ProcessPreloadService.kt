/*
 * Keeps a per-device cache of process lists, filled through an HDC command executor by a scheduled
 * five-second poll and by manual refresh calls. start() must run while the state is INITIALIZING;
 * after a two-second delay on a pooled thread, initialize() builds the executor, schedules polling
 * and switches to ACTIVE, and until then the public reads and refreshes return early. Each device
 * load runs on a three-thread pool, and runningTasks stops a second load from starting while one
 * is unfinished. Loads write processCache, failureCounters, pausedDevices and statistics, and
 * dispose() shuts both executors down and clears all of these maps.
 */
package org.lorvenor.kmp.tools.ohos.debugger.preload

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.lorvenor.kmp.tools.ohos.debugger.actions.ProcessInfo
import org.lorvenor.kmp.tools.ohos.device.DeviceService
import org.lorvenor.kmp.tools.ohos.device.HarmonyDevice
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService

/**
 * 进程预加载服务
 *
 * 在后台异步管理设备进程列表缓存，提供高性能的进程列表获取能力。
 *
 * 功能包括：
 * - 自动后台轮询（每5秒）
 * - 缓存管理和过期检测
 * - 失败重试和设备暂停机制
 * - 性能统计和监控
 *
 * @param project IDE 项目实例
 */
@Service(Service.Level.PROJECT)
class ProcessPreloadService(private val project: Project) : Disposable {

    /**
     * Every map below is keyed by device ID, the same key processCache uses, so per-device cleanup
     * removes the entry from each map.
     */
    private val logger = Logger.getInstance(ProcessPreloadService::class.java)

    /**
     * 设备进程缓存映射（线程安全）
     */
    private val processCache = ConcurrentHashMap<String, CachedProcessList>()

    /**
     * 线程池（固定大小 3）
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * 定时任务调度器
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * 当前执行的任务映射（按设备 ID）
     */
    private val runningTasks = ConcurrentHashMap<String, Future<*>>()

    /**
     * 失败计数器（按设备 ID）
     */
    private val failureCounters = ConcurrentHashMap<String, Int>()

    /**
     * 暂停的设备映射（设备ID -> 恢复时间戳）
     */
    private val pausedDevices = ConcurrentHashMap<String, Long>()

    /**
     * 统计数据（按设备 ID）
     */
    private val statistics = ConcurrentHashMap<String, MutableStatistics>()

    /**
     * HDC 命令执行器
     */
    private var hdcExecutor: HdcCommandExecutor? = null

    /**
     * 服务状态
     */
    @Volatile
    private var state = ServiceState.INITIALIZING

    /**
     * 定时任务 Future
     */
    private var pollingTask: ScheduledFuture<*>? = null

    /**
     * 设备服务
     */
    private val deviceService = DeviceService.getInstance(project)

    init {
        logger.info("ProcessPreloadService created for project: ${project.name}")
    }

    /**
     * 启动服务
     *
     * 在后台线程中初始化，延迟 2 秒开始
     */
    fun start() {
        if (state != ServiceState.INITIALIZING) {
            logger.info("Service already started or disabled")
            return
        }

        // The delay runs on a pooled thread so start() returns at once; state stays INITIALIZING
        // until initialize() finishes.
        ApplicationManager.getApplication().executeOnPooledThread {
            // 延迟初始化
            Thread.sleep(2000)

            initialize()
        }
    }

    /**
     * 初始化服务
     */
    private fun initialize() {
        try {
            // 获取 HDC 路径
            val devEcoBase = DevEcoPathService.getInstance(project).getPathString()
            // The hdc binary path is built from the DevEco base path; initialize() builds the
            // executor from it but does not check that the file exists.
            val hdcPath = "$devEcoBase/sdk/default/openharmony/toolchains/hdc"
            logger.info("HDC path: $hdcPath")

            // 创建 HDC 执行器
            hdcExecutor = HdcCommandExecutor(hdcPath)

            // 启动轮询
            startPolling()

            // The first poll is scheduled with zero delay, so it can run before this line;
            // pollDevices does not check state, so that poll still loads.
            state = ServiceState.ACTIVE
            logger.info("ProcessPreloadService initialized successfully")
        } catch (e: Exception) {
            logger.error("Failed to initialize ProcessPreloadService", e)
            // DISABLED is final: start() accepts only INITIALIZING, so a failed init is not
            // retried.
            state = ServiceState.DISABLED
        }
    }

    /**
     * 获取指定设备的缓存进程列表
     *
     * 如果缓存无效或过期，返回 null，由调用方使用备用方案。
     *
     * @param deviceId 设备 ID
     * @return 缓存的进程列表，如果无效则返回 null
     */
    fun getCachedProcessList(deviceId: String): List<ProcessInfo>? {
        if (state != ServiceState.ACTIVE) {
            logger.debug("Service not active, returning null")
            return null
        }

        // The early returns inside the try leave the whole function with null, not just the try
        // expression.
        return try {
            val cached = processCache[deviceId]

            if (cached == null) {
                logger.debug("No cache found for device $deviceId")
                return null
            }

            // Expired entries are not removed here; they stay in the map until a later load
            // overwrites them or the disconnect cleanup drops them.
            if (cached.isExpired) {
                logger.debug("Cache expired for device $deviceId")
                return null
            }

            logger.debug("Returning cached processes for device $deviceId: ${cached.processes.size} processes")
            // Only expiry is checked, not status, so an ERROR entry returns its empty list and a
            // LOADING entry returns its previous processes, not null.
            cached.processes

        } catch (e: Exception) {
            logger.error("Failed to read cache for device $deviceId", e)
            null
        }
    }

    /**
     * 手动刷新指定设备的进程列表
     *
     * @param deviceId 设备 ID
     */
    fun refreshDevice(deviceId: String) {
        if (state != ServiceState.ACTIVE) {
            logger.debug("Service not active, skipping refresh")
            return
        }

        logger.info("Manual refresh requested for device $deviceId")

        // 查找设备并触发加载
        val device = deviceService.getConnectedDevices().find { it.deviceId == deviceId }
        if (device != null) {
            // Unlike refreshAllDevices and the poll, this path does not call shouldSkipDevice, so
            // a manual refresh still loads a device that is paused.
            loadProcessesForDevice(device)
        } else {
            logger.warn("Device $deviceId not found")
        }
    }

    /**
     * 刷新所有设备的进程列表
     */
    fun refreshAllDevices() {
        if (state != ServiceState.ACTIVE) {
            logger.debug("Service not active, skipping refresh")
            return
        }

        logger.info("Refreshing all devices")
        val devices = deviceService.getConnectedDevices()
        for (device in devices) {
            if (!shouldSkipDevice(device.deviceId)) {
                loadProcessesForDevice(device)
            } else {
                logger.debug("Skipping device ${device.deviceId}")
            }
        }
    }

    /**
     * 获取缓存状态
     * @return 所有设备的缓存状态映射
     */
    fun getCacheStatus(): Map<String, CacheStatus> {
        // mapValues builds a new map, so callers get a snapshot of the statuses that later loads
        // do not change.
        return processCache.mapValues { it.value.status }
    }

    /**
     * 获取服务状态
     */
    fun getServiceState(): ServiceState = state

    // ==================== 内部方法 ====================

    /**
     * 启动轮询任务
     */
    private fun startPolling() {
        logger.info("Starting polling task (every 5 seconds)")

        // The task body catches every Exception, because scheduleAtFixedRate stops all further
        // runs once one run throws; the zero initial delay makes the first poll run at once.
        pollingTask = scheduler.scheduleAtFixedRate({
            try {
                pollDevices()
            } catch (e: Exception) {
                logger.error("Error in polling task", e)
            }
        }, 0, 5, TimeUnit.SECONDS)
    }

    /**
     * 轮询所有设备
     */
    private fun pollDevices() {
        val devices = deviceService.getConnectedDevices()
        logger.debug("Polling ${devices.size} devices")

        for (device in devices) {
            if (!shouldSkipDevice(device.deviceId)) {
                loadProcessesForDevice(device)
            } else {
                logger.debug("Skipping device ${device.deviceId}")
            }
        }

        // 清理已断开设备的缓存
        cleanupDisconnectedDevices(devices)
    }

    /**
     * 为指定设备加载进程列表
     */
    private fun loadProcessesForDevice(device: HarmonyDevice) {
        val deviceId = device.deviceId

        // The check and the submit share one lock, so two callers, such as the poll and a manual
        // refresh, cannot both see no task and each submit a load for the same device.
        synchronized(runningTasks) {
            // 检查是否已有任务在执行
            val existingTask = runningTasks[deviceId]
            if (existingTask != null && !existingTask.isDone) {
                logger.debug("Task already running for device $deviceId")
                // Returning from inside synchronized releases the lock; the running load will
                // refresh the cache anyway.
                return
            }

            // 提交新任务
            val future = executorService.submit {
                executeLoadProcesses(device)
            }
            // The future is stored after submit, but still inside the lock, so another caller
            // always sees it before it can check.
            runningTasks[deviceId] = future
        }
    }

    /**
     * 执行进程加载
     */
    private fun executeLoadProcesses(device: HarmonyDevice) {
        val deviceId = device.deviceId
        val startTime = System.currentTimeMillis()
        // Records the status from before this load replaced it with LOADING, so the failure path
        // can tell whether a good list existed.
        var previousStatus: CacheStatus? = null

        try {
            logger.debug("Loading processes for device $deviceId")

            // 标记为加载中
            val currentCache = processCache[deviceId]
            if (currentCache != null) {
                previousStatus = currentCache.status
                // copy keeps the old processes and timestamp, so readers keep getting the old list
                // while this load runs.
                processCache[deviceId] = currentCache.copy(status = CacheStatus.LOADING)
            }

            // 执行命令获取进程列表
            val executor = hdcExecutor
                ?: throw IllegalStateException("HDC executor not initialized")

            val processes = executor.executeTrackJpid(deviceId)

            // 更新缓存
            val newCache = CachedProcessList(
                processes = processes,
                timestamp = System.currentTimeMillis(),
                status = CacheStatus.VALID,
                deviceName = device.displayName
            )
            processCache[deviceId] = newCache

            // 重置失败计数
            failureCounters[deviceId] = 0

            // 更新统计
            val loadTime = System.currentTimeMillis() - startTime
            updateStatistics(deviceId, true, loadTime)

            logger.info("Successfully loaded ${processes.size} processes for device $deviceId in ${loadTime}ms")

        } catch (e: Exception) {
            // 判断是否为超时异常
            if (e is TimeoutException) {
                // 超时可能表示设备上没有调试进程，只记录警告
                logger.warn("Track-jpid timeout for device $deviceId - no debuggable process may be running")
            } else {
                // 其他错误才记录为 error
                logger.error("Failed to load processes for device $deviceId", e)
            }

            // 设置为错误状态，清空进程列表
            val currentCache = processCache[deviceId]
            // Only a list that was VALID before this load is kept. It keeps its old timestamp: an
            // entry written at t=0 and failing at t=5s still carries t=0, so expiry and the
            // 30-second disconnect cleanup count from t=0.
            if (currentCache != null && previousStatus == CacheStatus.VALID) {
                // 如果之前是有效状态，保留旧缓存
                logger.debug("Keeping previous cache for device $deviceId")
                processCache[deviceId] = currentCache.copy(status = CacheStatus.VALID)
            } else {
                // 否则设为错误状态
                processCache[deviceId] = CachedProcessList(
                    processes = emptyList(),
                    timestamp = System.currentTimeMillis(),
                    status = CacheStatus.ERROR,
                    deviceName = device.displayName
                )
            }

            // 增加失败计数
            val failureCount = failureCounters.compute(deviceId) { _, count ->
                (count ?: 0) + 1
            } ?: 0

            // 失败 3 次后暂停 30 秒
            if (failureCount >= 3) {
                // Example: failures at 0s, 5s and 10s bring the count to 3, so pauseUntil = 10000
                // + 30000 ms and polls skip the device until 40s. The count is not reset here, so
                // a failed manual refresh during the pause extends it.
                val pauseUntil = System.currentTimeMillis() + 30000
                pausedDevices[deviceId] = pauseUntil
                logger.warn("Device $deviceId paused for 30 seconds due to repeated failures")
            }

            // 更新统计
            val loadTime = System.currentTimeMillis() - startTime
            updateStatistics(deviceId, false, loadTime)

        } finally {
            // This runs inside the task itself, so isDone is still false until it ends and
            // loadProcessesForDevice cannot submit a duplicate load before this removal.
            runningTasks.remove(deviceId)
        }
    }

    /**
     * 判断是否应跳过设备
     */
    private fun shouldSkipDevice(deviceId: String): Boolean {
        val pauseUntil = pausedDevices[deviceId]
        if (pauseUntil != null) {
            // Returns true while the pause lasts; pausedDevices is the only reason a device is
            // skipped.
            if (System.currentTimeMillis() < pauseUntil) {
                return true
            } else {
                // 暂停时间已过
                pausedDevices.remove(deviceId)
                // After a pause ends, the counter is set back to zero, so three more failures are
                // needed before the next pause.
                failureCounters[deviceId] = 0
            }
        }
        return false
    }

    /**
     * 清理已断开设备的缓存
     */
    private fun cleanupDisconnectedDevices(currentDevices: List<HarmonyDevice>) {
        val currentDeviceIds = currentDevices.map { it.deviceId }.toSet()
        // Keys are read from processCache only, so a device that never got a cache entry has
        // nothing to clean here.
        val disconnectedDeviceIds = processCache.keys.filter { it !in currentDeviceIds }

        for (deviceId in disconnectedDeviceIds) {
            val cache = processCache[deviceId]
            if (cache != null) {
                // 缓存时间超过 30 秒，清理缓存
                val disconnectedTime = System.currentTimeMillis() - cache.timestamp
                // Age is measured from the cache timestamp, not from the disconnect. Example:
                // written at t=0, unplugged at t=20s, removed on the first poll after t=30s; a
                // device gone for longer than that is removed at once.
                if (disconnectedTime > 30000) {
                    logger.info("Cleaning up cache for disconnected device $deviceId")
                    processCache.remove(deviceId)
                    failureCounters.remove(deviceId)
                    pausedDevices.remove(deviceId)
                    statistics.remove(deviceId)

                    // cancel(true) interrupts a load that is still running; the cancelled task's
                    // finally then calls remove, which finds nothing.
                    val task = runningTasks.remove(deviceId)
                    task?.cancel(true)
                }
            }
        }
    }

    /**
     * 更新统计数据
     */
    private fun updateStatistics(deviceId: String, success: Boolean, loadTime: Long) {
        // computeIfAbsent creates the entry once; its fields are then changed without a lock.
        val stats = statistics.computeIfAbsent(deviceId) { MutableStatistics() }
        stats.totalRequests++
        if (success) {
            stats.successCount++
        } else {
            stats.failureCount++
        }
        stats.totalLoadTime += loadTime
        stats.lastUpdateTime = System.currentTimeMillis()
    }

    /**
     * 获取设备的统计信息
     */
    fun getStatistics(deviceId: String): CacheStatistics? {
        val stats = statistics[deviceId] ?: return null
        // Returns a copy of the counters, so later updates do not change this result.
        return CacheStatistics(
            deviceId = deviceId,
            totalRequests = stats.totalRequests,
            successCount = stats.successCount,
            failureCount = stats.failureCount,
            averageLoadTime = if (stats.totalRequests > 0) stats.totalLoadTime / stats.totalRequests else 0,
            lastUpdateTime = stats.lastUpdateTime,
            cacheHitRate = if (stats.totalRequests > 0) stats.successCount.toDouble() / stats.totalRequests else 0.0
        )
    }

    /**
     * 释放资源
     */
    override fun dispose() {
        logger.info("Disposing ProcessPreloadService")

        // 取消定时任务
        pollingTask?.cancel(false)

        // 关闭线程池
        executorService.shutdown()
        scheduler.shutdown()

        try {
            // Each executor waits up to five seconds, so dispose can block for about ten seconds
            // before forcing shutdown with shutdownNow.
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow()
            }
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow()
            }
        } catch (e: InterruptedException) {
            // If the wait is interrupted, both pools are stopped at once instead of waiting.
            executorService.shutdownNow()
            scheduler.shutdownNow()
        }

        // 关闭 HDC 执行器
        hdcExecutor?.shutdown()

        // 清空数据
        processCache.clear()
        runningTasks.clear()
        failureCounters.clear()
        pausedDevices.clear()
        statistics.clear()

        // DISABLED makes the public methods return early, and start() cannot run again because it
        // accepts only INITIALIZING.
        state = ServiceState.DISABLED
        logger.info("ProcessPreloadService disposed")
    }

    /**
     * 可变的统计数据（内部使用）
     */
    private data class MutableStatistics(
        var totalRequests: Int = 0,
        var successCount: Int = 0,
        var failureCount: Int = 0,
        var totalLoadTime: Long = 0,
        var lastUpdateTime: Long = 0
    )

    /**
     * 服务状态枚举
     */
    enum class ServiceState {
        /** 初始化中 */
        INITIALIZING,
        /** 活跃 */
        ACTIVE,
        /** 已禁用 */
        DISABLED
    }

    companion object {
        /**
         * 获取服务实例
         * @param project IDE 项目实例
         * @return ProcessPreloadService 实例
         * @throws IllegalStateException 如果服务不存在
         */
        fun getInstance(project: Project): ProcessPreloadService {
            // getService returns null when the service is not registered; the thrown message names
            // the class and its class loader so the failed lookup can be traced.
            val service = project.getService(ProcessPreloadService::class.java)

            if (service == null) {
                val classInfo = "Cannot find service ${ProcessPreloadService::class.java.name} in $project" +
                    " (classloader=${ProcessPreloadService::class.java.classLoader})"
                throw IllegalStateException(classInfo)
            }

            return service
        }
    }
}
