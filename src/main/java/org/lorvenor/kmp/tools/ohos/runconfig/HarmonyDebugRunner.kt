/*
 * Launches a HarmonyOS app under the debugger. The runner accepts only the debug executor with a
 * HarmonyRunConfiguration, checks that a device is selected and that the build mode is not
 * release, and hands an XDebugProcessStarter to the debugger manager. When the session calls that
 * starter, it runs the launch script, polls hdc track-jpid for the app PID, pushes and starts
 * lldb-server through hdc, and removes stale debug port forwards. It then returns a
 * HarmonyDebugProcess built from the PID, the device and the configuration options. Each blocking
 * step goes through runStepWithProgress, and a failed script or lldb-server step throws
 * ExecutionException so no debug process is returned. The session is created through a
 * reflectively detected builder API when one exists, with the probe result cached in a shared
 * volatile flag; otherwise the deprecated startSession is used.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.GenericProgramRunner
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import org.lorvenor.kmp.tools.ohos.debugger.pluginDbgPrintln
import org.lorvenor.kmp.tools.ohos.debugger.printHarmonyDebugPipelineLine
import org.lorvenor.kmp.tools.ohos.device.DeviceService
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectDataService
import org.lorvenor.kmp.tools.ohos.sync.ui.OhosSyncConsole
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.nio.charset.StandardCharsets
import java.nio.charset.UnsupportedCharsetException
import java.util.ArrayDeque
import java.util.Locale
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * HarmonyOS 调试运行器
 *
 * 职责：
 * 1. 执行 runOhosApp 脚本构建和部署应用
 * 2. 通过 hdc 在设备上部署并启动 lldb-server
 * 3. 清理旧的端口转发
 * 4. 启动调试会话
 */
class HarmonyDebugRunner : GenericProgramRunner<RunnerSettings>() {
	/**
	 * Holds state shared by every runner instance: the cached builder-API probe and its lock,
	 * tuning constants, and stateless helpers for host paths, pipe charsets, hdc output checks and
	 * abortable sleeps.
	 */
	companion object {
		/**
		 * Internal, so other code in the same module can log under this runner's logger category.
		 */
		internal val LOG = Logger.getInstance(HarmonyDebugRunner::class.java)
		/**
		 * Null until the first session start probes for newSessionBuilder, then true or false for
		 * the life of the class. Volatile so the unlocked read in
		 * startDebugSessionAndGetDescriptor sees a value written under SESSION_BUILDER_API_LOCK by
		 * another thread.
		 */
		@Volatile
		private var hasNewSessionBuilderApi: Boolean? = null
		/**
		 * Guards the one-time probe, so concurrent first launches run detectNewSessionBuilderApi
		 * at most once; it is paired with the re-check inside the synchronized block.
		 */
		private val SESSION_BUILDER_API_LOCK = Any()
		/** 保留最近若干行脚本输出，供 executeAppLaunchScript 非 0 时写入调试控制台 */
		private const val SCRIPT_OUTPUT_TAIL_MAX = 40

		/**
		 * 每次重试间隔约 1s；与 [getApplicationPidDynamic] 的 maxRetries 一致。
		 * 调试流程取 6 次（约最多 5s），在「进程短生命周期」与「脚本刚装好需等 debug 进程起来」之间折中。
		 */
		private const val TRACK_JPID_MAX_ATTEMPTS_DEBUG = 6

		// 推送到设备上的 lldb-server 路径
		private const val REMOTE_LLDB_SERVER_PATH = "/data/local/tmp/debugserver/lldb-server"

		// aa process -D 在设备上执行的命令：以 abstract 套接字启动 lldb-server platform
		private val REMOTE_AA_PROCESS_DEBUG_CMD =
				"$REMOTE_LLDB_SERVER_PATH platform --listen unix-abstract:///lldb-server/platform.sock"

		/**
		 * 转为规范化绝对路径；失败时原样返回。
		 */
		private fun normalizeHostExecutablePath(path: String): String =
				try {
					// canonicalFile resolves '.', '..' and symlinks and can throw on an unusable
					// path. The fallback keeps the input string, so callers still get a command
					// argument, just not normalized.
					File(path).canonicalFile.absolutePath
				} catch (_: Exception) {
					path
				}

		/**
		 * Pick host `lldb-server` binary to push to the device.
		 * Prefer x86_64 on Windows + emulator; otherwise aarch64.
		 */
		private fun resolveHostLldbServerPathForPush(
				devEcoBase: String,
				isWinHost: Boolean,
				isEmulator: Boolean,
		): String {
			// Example: a devEcoBase of '/opt/tool' gives the base
			// '/opt/tool/sdk/default/hms/native/lldb'. A Windows host with an emulator picks the
			// x86_64-linux-ohos build; every other host and device pairing picks
			// aarch64-linux-ohos.
			val base = "$devEcoBase/sdk/default/hms/native/lldb"
			val primaryTriplet =
					if (isWinHost && isEmulator) "x86_64-linux-ohos" else "aarch64-linux-ohos"
			val primary = normalizeHostExecutablePath("$base/$primaryTriplet/lldb-server")
			// Only the Windows-emulator case has a fallback. The aarch64 path is returned without
			// an existence check, so a missing binary is left for the hdc file send step to
			// report.
			if (isWinHost && isEmulator && !File(primary).isFile) {
				val fallback = normalizeHostExecutablePath("$base/aarch64-linux-ohos/lldb-server")
				LOG.warn("Windows emulator: x86_64 lldb-server not found ($primary), using fallback: $fallback")
				return fallback
			}
			return primary
		}

		/**
		 * hdc 有时 exit 为 0 但输出为错误信息；据此判定步骤失败。
		 */
		private fun hdcOutputIndicatesHardFailure(output: String): Boolean {
			// Empty output counts as success, because the rm and chmod steps normally print
			// nothing.
			val t = output.trim()
			if (t.isEmpty()) return false
			// Case-insensitive substring checks, and any one phrase is enough. Example: exit code
			// 0 with output 'chmod: x: No such file or directory' returns true, and the caller
			// treats the step as failed.
			return t.contains("No such file or directory", ignoreCase = true)
					|| t.contains("inaccessible or not found", ignoreCase = true)
					|| t.contains("unknown option", ignoreCase = true)
		}

		/**
		 * 替代 [Thread.sleep]：分块 sleep（每块 100ms），块间轮询 [shouldAbort]。
		 * 中止时返回 false，睡满返回 true。
		 */
		internal fun sleepMillisInterruptible(totalMs: Long, shouldAbort: () -> Boolean): Boolean {
			// Example: a totalMs of 1000 gives ten 100 ms sleeps with shouldAbort checked before
			// each, so an abort is noticed within about 100 ms; 250 sleeps 100, 100 and 50. A zero
			// or negative totalMs returns true at once without calling shouldAbort.
			val step = 100L
			var left = totalMs
			while (left > 0) {
				if (shouldAbort()) {
					return false
				}
				val t = minOf(step, left)
				// InterruptedException from Thread.sleep is not caught here and propagates to the
				// caller's own exception handling.
				Thread.sleep(t)
				left -= t
			}
			return true
		}

		/**
		 * 子进程管道使用的字符集：非 Windows 用默认字符集；
		 * Windows 上依次尝试 native.encoding / sun.jnu.encoding / sun.stdout.encoding，
		 * 均不可用且默认字符集为 UTF-8 时退回 GBK。
		 */
		private fun charsetForChildProcessPipe(): Charset {
			// os.name defaults to an empty string, which contains no 'win' and so takes the
			// non-Windows path.
			val os = System.getProperty("os.name", "").lowercase(Locale.ROOT)
			if (!os.contains("win")) {
				return Charset.defaultCharset()
			}
			val dflt = Charset.defaultCharset()
			// 先探测再兜底：逐项尝试可用的编码名称
			for (key in listOf("native.encoding", "sun.jnu.encoding", "sun.stdout.encoding")) {
				val raw = System.getProperty(key)?.trim().orEmpty()
				if (raw.isEmpty()) {
					continue
				}
				try {
					return Charset.forName(raw)
				} catch (_: IllegalCharsetNameException) {
				} catch (_: UnsupportedCharsetException) {
				}
			}
			// Reached on Windows only when no property gave a usable charset. A UTF-8 default is
			// replaced by GBK so console tool output is decoded with that charset; if GBK is not
			// available the UTF-8 default is kept.
			if (dflt == StandardCharsets.UTF_8) {
				return try {
					Charset.forName("GBK")
				} catch (_: Exception) {
					dflt
				}
			}
			return dflt
		}
	}

	/**
	 * Id under which the platform tells this runner apart from other registered program runners.
	 */
	override fun getRunnerId(): String {
		return "HarmonyDebugRunner"
	}

	/**
	 * Both conditions must hold, so other executors launching this configuration are not handled
	 * by this runner.
	 */
	override fun canRun(executorId: String, profile: RunProfile): Boolean {
		return executorId == DefaultDebugExecutor.EXECUTOR_ID && profile is HarmonyRunConfiguration
	}

	@Throws(ExecutionException::class)
	override fun doExecute(state: RunProfileState, environment: ExecutionEnvironment): RunContentDescriptor? {
		pluginDbgPrintln("\n========== [HarmonyDebugRunner] doExecute START ==========")

		// Safe cast: any other profile type ends the launch with an ExecutionException before any
		// device or service lookup.
		val configuration = environment.runProfile as? HarmonyRunConfiguration
			?: throw ExecutionException("Invalid configuration")

		val project = configuration.project

		// 启动前保存所有文档，确保脚本读取到最新的磁盘内容
		saveAllDocumentsBeforeHarmonyRun()

		// The device is the toolbar selection held by DeviceService; the connected-device list is
		// read only for the log lines below.
		val deviceService = DeviceService.getInstance(project)
		val device = deviceService.getSelectedDevice()

		pluginDbgPrintln("[HarmonyDebugRunner] DeviceService status:")
		pluginDbgPrintln("[HarmonyDebugRunner]   - connected devices: ${deviceService.getConnectedDevices().size}")
		deviceService.getConnectedDevices().forEachIndexed { index, d ->
			pluginDbgPrintln("[HarmonyDebugRunner]   - device $index: ${d.displayName} (${d.deviceId})")
		}
		pluginDbgPrintln("[HarmonyDebugRunner]   - selected: ${device?.displayName} (${device?.deviceId})")

		// Checked before the session is created, so a missing device fails at once with a message
		// the user sees rather than inside the starter.
		if (device == null) {
			throw ExecutionException(
					"No HarmonyOS device selected\n" +
							"Pick a device from the toolbar device selector"
			)
		}

		// These names come from synced project data; executeAppLaunchScript looks them up again
		// through overloads that take these values as arguments.
		val ohosDataService = OhosProjectDataService.getInstance(project)
		val bundleName = ohosDataService.getBundleName()
		val abilityName = ohosDataService.getAbilityName()

		val configOptions = configuration.getConfigOptions()
		val deviceId = device.deviceId
		// The script target is fixed to ohosArm64 for every device; only the pushed lldb-server
		// binary differs for emulators.
		val platform = "ohosArm64"
		val buildMode = configOptions.buildMode

		// The check runs before the session is created, so nothing is built, pushed or started on
		// the device for a release configuration.
		if (buildMode == "release") {
			throw ExecutionException(
					"Cannot start or attach a debugger when Build Mode is Release.\nChange Build Mode to Debug in the run configuration."
			)
		}

		pluginDbgPrintln("[HarmonyDebugRunner] project: ${project.name}")
		pluginDbgPrintln("[HarmonyDebugRunner] debug mode: ${configOptions.debugMode}")
		pluginDbgPrintln("[HarmonyDebugRunner] device: ${device.displayName} ($deviceId)")
		pluginDbgPrintln("[HarmonyDebugRunner] bundle: $bundleName")
		pluginDbgPrintln("[HarmonyDebugRunner] Ability: $abilityName")
		pluginDbgPrintln("[HarmonyDebugRunner] platform: $platform")
		pluginDbgPrintln("[HarmonyDebugRunner] build mode: $buildMode")

		LOG.info("=== HarmonyDebugRunner.doExecute ===")
		LOG.info("Debug Mode: ${configOptions.debugMode}")
		LOG.info("Device: ${device.displayName} ($deviceId)")
		LOG.info("Bundle Name: $bundleName")
		LOG.info("Ability Name: $abilityName")

		// 判断是否为 attach 模式
		val isAttachMode = configOptions.debugMode == "attach"
		// Any debugMode other than 'attach' or 'debug' leaves both flags false. The starter still
		// runs, logs 'unknown', and HarmonyDebugProcess receives isAttachMode = false.
		val isDebugMode = configOptions.debugMode == "debug"

		pluginDbgPrintln("[HarmonyDebugRunner] debug mode: ${configOptions.debugMode}")
		pluginDbgPrintln("[HarmonyDebugRunner] isAttachMode: $isAttachMode")
		pluginDbgPrintln("[HarmonyDebugRunner] isDebugMode: $isDebugMode")

		// ═══════════════════════════════════════════════════════════════
		// 创建 DebugProcessStarter
		// ═══════════════════════════════════════════════════════════════

		val debuggerManager = XDebuggerManager.getInstance(project)
		// The starter captures the device, names, configuration and options computed above. The
		// debugger manager calls start once the session exists, so all device work happens only
		// after the session and its console are available for progress lines.
		val debugStarter = object : XDebugProcessStarter() {

			// All six steps run in order inside the starter, which the session calls on the UI thread;
			// steps 1 to 4 block, so each runs under a modal progress. Throwing ExecutionException
			// here aborts session creation, so no HarmonyDebugProcess is returned.
			override fun start(session: XDebugSession): XDebugProcess {
				// The mode text only feeds the log output and does not select a code path.
				val modeText = if (isDebugMode) {
					"debug"
				} else if (isAttachMode) {
					"attach"
				} else {
					"unknown"
				}

				pluginDbgPrintln("\n════════════════════════════════════════════════════════════")
				pluginDbgPrintln("[HarmonyDebugRunner] 开始添加调试流程: $modeText")
				pluginDbgPrintln("[HarmonyDebugRunner] deviceId: $deviceId")
				pluginDbgPrintln("[HarmonyDebugRunner] bundle: $bundleName")
				pluginDbgPrintln("════════════════════════════════════════════════════════════\n")

				// ═══════════════════════════════════════════════════════════════
				// 步骤 1: 执行 runOhosApp 脚本构建并部署应用
				// ═══════════════════════════════════════════════════════════════
				pluginDbgPrintln("【调试流程 1/6】执行 runOhosApp 脚本")
				session.consoleView?.print(
						"[1/6] Running launch script...\n",
						ConsoleViewContentType.SYSTEM_OUTPUT,
				)

				// The script's merged output is read to the end inside this call, so the step
				// finishes only after the script process has exited. The false argument makes the
				// progress dialog non-cancellable.
				val scriptSuccess = runStepWithProgress(project, "Running launch script") {
					executeAppLaunchScript(
							configuration, environment, deviceId, bundleName, abilityName, platform, buildMode, session
					)
				}

				// A failed script ends the whole launch. Exit code and output tail were already
				// printed to the console by executeAppLaunchScript, so only a short line is added
				// here.
				if (!scriptSuccess) {
					pluginDbgPrintln("【调试流程 1/6】✗ runOhosApp 脚本执行失败")
					session.consoleView?.print(
							"[1/6] Launch script failed.\n",
							ConsoleViewContentType.ERROR_OUTPUT,
					)
					// Thrown from inside start, so session creation fails and no debug process
					// exists. On the builder path it is unwrapped and rethrown unchanged to
					// doExecute's caller.
					throw ExecutionException("Launch script failed")
				}
				pluginDbgPrintln("【调试流程 1/6】✓ runOhosApp 脚本执行成功\n")
				session.consoleView?.print(
						"[1/6] Launch script finished.\n",
						ConsoleViewContentType.SYSTEM_OUTPUT,
				)

				// ═══════════════════════════════════════════════════════════════
				// 步骤 2: 获取应用进程 PID
				// ═══════════════════════════════════════════════════════════════
				pluginDbgPrintln("【调试流程 2/6】获取应用进程号")
				session.consoleView?.print(
						"[2/6] Looking up application PID...\n",
						ConsoleViewContentType.SYSTEM_OUTPUT,
				)

				// Polls up to TRACK_JPID_MAX_ATTEMPTS_DEBUG times. Each attempt can take about 2 s
				// of reading and closing hdc, with 1 s waits between attempts, so six misses can
				// hold this step for roughly 17 s.
				val appPid = runStepWithProgress(project, "Looking up application PID") {
					getApplicationPidDynamic(deviceId, bundleName, session)
				}

				// A null PID does not stop the flow: steps 3 to 5 still run, and
				// HarmonyDebugProcess receives null for appPid.
				if (appPid == null) {
					pluginDbgPrintln("【调试流程 2/6】✗ 无法获取应用 PID")
					session.consoleView?.print(
							"[2/6] Application PID not available.\n",
							ConsoleViewContentType.ERROR_OUTPUT,
					)
					// Continue execution, lldb-server might run independently
				} else {
					pluginDbgPrintln("【调试流程 2/6】✓ 获取到应用 PID: $appPid")
					session.consoleView?.print(
							"[2/6] Application PID: $appPid\n",
							ConsoleViewContentType.SYSTEM_OUTPUT,
					)
				}

				// ═══════════════════════════════════════════════════════════════
				// 步骤 3: 配置设备环境 (lldb-server 启动)
				// ═══════════════════════════════════════════════════════════════
				pluginDbgPrintln("【调试流程 3/6】配置设备环境 (lldb-server 启动)")
				session.consoleView?.print(
						"[3/6] Setting up lldb-server on device...\n",
						ConsoleViewContentType.SYSTEM_OUTPUT,
				)

				// device.isEmulator decides which host lldb-server build is pushed.
				val lldbServerSuccess = runStepWithProgress(project, "Setting up lldb-server on device") {
					setupLldbServerOnDevice(
							configuration.project, deviceId, bundleName, abilityName, session, device.isEmulator
					)
				}

				// Unlike a missing PID, a failed lldb-server setup aborts the launch with an
				// ExecutionException.
				if (!lldbServerSuccess) {
					pluginDbgPrintln("【调试流程 3/6】✗ 设备环境配置失败")
					session.consoleView?.print(
							"[3/6] lldb-server setup failed.\n",
							ConsoleViewContentType.ERROR_OUTPUT,
					)
					throw ExecutionException("lldb-server setup on device failed")
				}
				pluginDbgPrintln("【调试流程 3/6】✓ 设备环境配置成功\n")
				session.consoleView?.print(
						"[3/6] lldb-server is ready.\n",
						ConsoleViewContentType.SYSTEM_OUTPUT,
				)
				// Marks the end of step 3 in the same [Harmony-Debug-Pipeline] trace format that
				// the launch script's marked lines use.
				printHarmonyDebugPipelineLine(
						session,
						"[Harmony-Debug-Pipeline] IDE: device LLDB server step finished; next: port forward",
				)

				// ═══════════════════════════════════════════════════════════════
				// 步骤 4: 清理旧的端口转发规则
				// ═══════════════════════════════════════════════════════════════
				pluginDbgPrintln("【调试流程 4/6】清理旧的端口转发设置")
				session.consoleView?.print(
						"[4/6] Cleaning up old port forwarding...\n",
						ConsoleViewContentType.SYSTEM_OUTPUT,
				)

				// The result is ignored. cleanupOldPortForwarding handles its own exceptions and
				// returns nothing, so a failed cleanup does not stop the launch.
				runStepWithProgress(project, "Cleaning up old port forwarding") {
					cleanupOldPortForwarding(configuration.project, deviceId, session)
				}
				pluginDbgPrintln("【调试流程 4/6】✓ 端口转发清理完成\n")

				// ═══════════════════════════════════════════════════════════════
				// 步骤 5: 创建调试进程
				// ═══════════════════════════════════════════════════════════════
				pluginDbgPrintln("【调试流程 5/6】创建 HarmonyDebugProcess")
				session.consoleView?.print(
						"[5/6] Creating debug process...\n",
						ConsoleViewContentType.SYSTEM_OUTPUT,
				)

				// appPid may be null here when step 2 found no matching process; the device and
				// configOptions are passed so the process has the full launch context.
				val debugProcess = HarmonyDebugProcess(
						session, deviceId, bundleName, isAttachMode, appPid, null, device, configOptions
				)

				pluginDbgPrintln("【调试流程 5/6】✓ HarmonyDebugProcess 创建完成\n")

				// ═══════════════════════════════════════════════════════════════
				// 步骤 6: 启动调试进程
				// ═══════════════════════════════════════════════════════════════
				pluginDbgPrintln("【调试流程 6/6】启动 LLDB 调试进程")
				session.consoleView?.print(
						"[6/6] Starting LLDB debug process...\n",
						ConsoleViewContentType.SYSTEM_OUTPUT,
				)

				pluginDbgPrintln("【调试流程 6/6】✓ 调试进程启动成功的信号已发出\n")

				pluginDbgPrintln("════════════════════════════════════════════════════════════")
				pluginDbgPrintln("[HarmonyDebugRunner] 调试流程完成，Debug 面板已激活")
				pluginDbgPrintln("════════════════════════════════════════════════════════════\n")

				// Returning the process hands it to the XDebugSession, which drives it from then
				// on through the XDebugProcess callbacks.
				return debugProcess
			}
		}
		// Blocks until the session exists and the starter has run all its steps, so device
		// failures surface from this call as ExecutionException.
		val descriptor = startDebugSessionAndGetDescriptor(debuggerManager, environment, debugStarter)

		pluginDbgPrintln("[HarmonyDebugRunner] ✓ XDebugSession created")
		pluginDbgPrintln("========== [HarmonyDebugRunner] doExecute END ==========\n")

		return descriptor
	}

	/**
	 * 若 SDK 提供 newSessionBuilder，则通过反射用它创建会话；否则或失败时回退到已弃用的 [XDebuggerManager.startSession]。
	 */
	private fun startDebugSessionAndGetDescriptor(
			debuggerManager: XDebuggerManager,
			environment: ExecutionEnvironment,
			starter: XDebugProcessStarter,
	): RunContentDescriptor? {
		// Double-checked: after the first call the unlocked read answers every call. Only
		// concurrent first calls reach the lock, and the inner re-check stops a second probe.
		val useNew = hasNewSessionBuilderApi ?: synchronized(SESSION_BUILDER_API_LOCK) {
			hasNewSessionBuilderApi ?: detectNewSessionBuilderApi().also {
				hasNewSessionBuilderApi = it
			}
		}
		if (useNew) {
			// Marks the point after which a failure must not fall back. By then the starter may
			// already have run the script and lldb-server setup, and the legacy startSession would
			// repeat the whole launch.
			var sessionStartAttempted = false
			try {
				// Every builder call goes through reflection on the runtime class, so this
				// compiles against SDKs that lack the API. The sessionName, contentToReuse and
				// showTab steps are optional and skipped on any error. A failure in
				// newSessionBuilder or environment instead drops to the legacy path below; once
				// startSession has been invoked, any failure is rethrown.
				val newSessionBuilderMethod = debuggerManager.javaClass.getMethod(
						"newSessionBuilder",
						XDebugProcessStarter::class.java,
				)
				// invoke returns Object, so builder is reassigned after each call to whatever the
				// method returns, which for a fluent builder is the next builder stage.
				var builder = newSessionBuilderMethod.invoke(debuggerManager, starter)
				try {
					val sessionNameMethod = builder.javaClass.getMethod("sessionName", java.lang.String::class.java)
					// A blank run-profile name is replaced, so the session is not given an empty
					// name.
					val safeName = environment.runProfile.name.ifBlank { "Harmony Debug" }
					builder = sessionNameMethod.invoke(builder, safeName)
				} catch (_: Throwable) {
					// 缺少 sessionName 时忽略，继续创建会话
				}
				// Required step: a missing method or a failed call here throws before
				// sessionStartAttempted is set, so control drops to the legacy startSession.
				val environmentMethod = builder.javaClass.getMethod("environment", ExecutionEnvironment::class.java)
				builder = environmentMethod.invoke(builder, environment)
				try {
					val contentToReuseMethod =
							builder.javaClass.getMethod("contentToReuse", RunContentDescriptor::class.java)
					// Passes the environment's reusable content descriptor unchanged, including
					// when it is null.
					builder = contentToReuseMethod.invoke(builder, environment.contentToReuse)
				} catch (_: Throwable) {
					// 无该方法时忽略即可
				}
				try {
					val showTabMethod = builder.javaClass.getMethod("showTab", java.lang.Boolean.TYPE)
					// Asks the builder to open the debug tab; if the method is absent, the
					// builder's default applies.
					builder = showTabMethod.invoke(builder, true)
				} catch (_: Throwable) {
					// 无该方法时保持默认即可
				}
				// Also required: if startSession is missing, the flag stays false and the legacy
				// path is taken.
				val startSessionMethod = builder.javaClass.getMethod("startSession")
				sessionStartAttempted = true
				// The starter's start method runs inside this call, so launch-script and hdc
				// failures arrive here wrapped in InvocationTargetException.
				val session = startSessionMethod.invoke(builder)
				val getRunContentDescriptorMethod = session.javaClass.getMethod("getRunContentDescriptor")
				// as? yields null if the descriptor has another type, and doExecute then returns
				// null.
				return getRunContentDescriptorMethod.invoke(session) as? RunContentDescriptor
			} catch (t: Throwable) {
				if (sessionStartAttempted) {
					// Unwrapping keeps the starter's own ExecutionException and its message, for
					// example 'Launch script failed', instead of a reflection wrapper. Any other
					// cause is wrapped in a new ExecutionException.
					val cause = (t as? InvocationTargetException)?.targetException ?: t
					if (cause is ExecutionException) throw cause
					throw ExecutionException(cause)
				}
				// Only failures before startSession reach here. The warning carries the throwable,
				// and execution continues to the legacy call.
				LOG.warn("Failed to start debug session via newSessionBuilder API, fallback to legacy startSession", t)
			}
		}

		// This is reached when the builder API is absent or when a required reflective step
		// above threw before startSession was invoked.
		@Suppress("DEPRECATION")
		val legacy = debuggerManager.startSession(environment, starter)
		// The legacy call takes the same starter, so the six-step flow is the same on both paths.
		return legacy.runContentDescriptor
	}

	/**
	 * Runs a blocking step on a pooled thread under a modal progress, so the UI thread that called the
	 * starter goes on painting and handling events until the step returns.
	 */
	private fun <T> runStepWithProgress(project: Project, title: String, step: () -> T): T =
			ProgressManager.getInstance().runProcessWithProgressSynchronously(
					ThrowableComputable<T, Exception> { step() }, title, false, project,
			)

	/**
	 * Probes the declared XDebuggerManager type, so true means the loaded platform declares the
	 * API. The builder calls later still look up methods on the runtime classes.
	 */
	private fun detectNewSessionBuilderApi(): Boolean {
		return try {
			XDebuggerManager::class.java.getMethod("newSessionBuilder", XDebugProcessStarter::class.java)
			true
		} catch (_: Throwable) {
			false
		}
	}

	// ═══════════════════════════════════════════════════════════════
	// Step 1: 执行 runOhosApp 脚本
	// ═══════════════════════════════════════════════════════════════

	private fun printLaunchScriptFailureDetails(
		session: XDebugSession,
		exitCode: Int?,
		scriptOutputTail: List<String>,
		exceptionMessage: String? = null,
	) {
		// Without a console there is nowhere to show the details, so the method returns; the
		// script lines are still in the IDE log from LOG.info.
		val cv = session.consoleView ?: return
		try {
			// An exception message takes precedence over the exit code. A null exitCode, which
			// occurs when the script threw before exiting, is shown as -1.
			if (exceptionMessage != null) {
				cv.print(
					"Launch script error: $exceptionMessage\n",
					ConsoleViewContentType.ERROR_OUTPUT,
				)
			} else {
				cv.print(
					"Launch script exited with code ${exitCode ?: -1} (expected 0).\n",
					ConsoleViewContentType.ERROR_OUTPUT,
				)
			}
			if (scriptOutputTail.isNotEmpty()) {
				cv.print("--- Script output (tail) ---\n", ConsoleViewContentType.SYSTEM_OUTPUT)
				for (line in scriptOutputTail) {
					// Colour escape sequences from the script are stripped before printing, so
					// they do not appear as raw characters in the console.
					val plain = OhosSyncConsole.stripAnsiForPlainSwing(line)
					cv.print(plain + "\n", ConsoleViewContentType.NORMAL_OUTPUT)
				}
			} else {
				cv.print(
					"(No script output lines captured. Search idea.log for \"[script out]\" or \"executeAppLaunchScript\".)\n",
					ConsoleViewContentType.SYSTEM_OUTPUT,
				)
			}
		} catch (_: Throwable) {
			// ignore consoleView errors
		}
	}

	/**
	 * Resolves the bundled launch script into the project, runs it with bundle, ability, mode and
	 * SDK arguments plus environment variables, and logs its merged output line by line. It
	 * returns true only for exit code 0. A non-zero exit or an exception returns false after
	 * printing the exit code or error and the last SCRIPT_OUTPUT_TAIL_MAX output lines to the
	 * debug console.
	 */
	internal fun executeAppLaunchScript(
		configuration: HarmonyRunConfiguration,
		environment: ExecutionEnvironment,
		deviceId: String,
		bundleName: String,
		abilityName: String,
		platform: String,
		buildMode: String,
		session: XDebugSession,
	): Boolean {
		pluginDbgPrintln("\n========== [executeAppLaunchScript] START ==========")

		LOG.info("=== executeAppLaunchScript ===")

		// 获取项目路径
		val projectPath = configuration.project.basePath ?: ""

		// 构建脚本路径
		// 确保脚本存在于项目中
		val os = System.getProperty("os.name").lowercase()
		// Any os.name containing 'win' selects the batch script run through cmd /c; every other
		// host runs the shell script through bash.
		val isWindows = os.contains("win")
		val scriptResourcePath = if (isWindows) {
			"/runscript/runOhosApp-Win.bat"
		} else {
			"/runscript/runOhosApp-Mac.sh"
		}
		val stableScriptName = if (isWindows) "runOhosApp-Win.bat" else "runOhosApp-Mac.sh"
		// Any exception while preparing the script file returns false before a process is started;
		// the debug console gets no failure details for this case, only the IDE log.
		val scriptFile = try {
			RunScriptManager.ensureScriptInProject(
				configuration.project,
				scriptResourcePath,
				stableScriptName,
			)
		} catch (e: Exception) {
			pluginDbgPrintln("[executeAppLaunchScript] ✗ could not prepare script: ${e.message}")
			LOG.error("could not prepare script file", e)
			return false
		}

		// 从 local.properties 读取自定义 OHOS SDK 路径
		val localOhosPath = readLocalOhosPath(configuration.project)

		// 读取实际的 bundle / ability / entry 模块名
		val dataService = OhosProjectDataService.getInstance(configuration.project)
		// The values returned by these overloads, not the caller's arguments, are what the script
		// flags and the BUNDLE_NAME and ABILITY_NAME variables receive.
		val actualBundleName = dataService.getBundleName(bundleName)
		val actualAbilityName = dataService.getAbilityName(abilityName)
		val entryModuleName = dataService.getEntryModuleName()

		pluginDbgPrintln("[executeAppLaunchScript] project path: $projectPath")
		pluginDbgPrintln("[executeAppLaunchScript] script path: ${scriptFile.absolutePath}")
		pluginDbgPrintln("[executeAppLaunchScript] deviceId: $deviceId")
		pluginDbgPrintln("[executeAppLaunchScript] bundle: $actualBundleName")
		pluginDbgPrintln("[executeAppLaunchScript] Ability: $actualAbilityName")
		pluginDbgPrintln("[executeAppLaunchScript] entry module: $entryModuleName")
		pluginDbgPrintln("[executeAppLaunchScript] platform: $platform")
		pluginDbgPrintln("[executeAppLaunchScript] build mode: $buildMode")
		pluginDbgPrintln("[executeAppLaunchScript] debug mode: ${configuration.getConfigOptions().debugMode}")

		LOG.info("script path: ${scriptFile.absolutePath}")
		LOG.info("deviceId: $deviceId")
		LOG.info("bundle: $actualBundleName")
		LOG.info("Ability: $actualAbilityName")
		LOG.info("platform: $platform")
		LOG.info("build mode: $buildMode")
		LOG.info("debug mode: ${configuration.getConfigOptions().debugMode}")

		// 构建命令 (脚本参数顺序: -b bundleName -a abilityName [-d debug] [-m release] [-p ohos-sdk-path] platform deviceId)
		val command = if (isWindows) {
			// Options come first and platform and deviceId last, as the two positional arguments.
			// Example on Windows in debug mode with no SDK override: cmd /c <script> -b
			// com.example.app -a EntryAbility -d debug ohosArm64 <deviceId>.
			buildList {
				add("cmd")
				add("/c")
				add(scriptFile.absolutePath)
				add("-b")
				add(actualBundleName)
				add("-a")
				add(actualAbilityName)
				// 调试模式为 debug 时传 -d debug
				if (configuration.getConfigOptions().debugMode == "debug") {
					add("-d")
					add("debug")
				}
				// 构建模式为 Release 时传 -m release
				if (buildMode == "release") {
					add("-m")
					add("release")
				}
				// 添加本地 OHOS SDK 路径（如果存在）
				if (localOhosPath != null) {
					add("-p")
					add(localOhosPath)
				}
				add(platform)
				add(deviceId)
			}
		} else {
			// Same argument list as the Windows branch, but the script is started through bash, so
			// the .sh file needs no execute bit.
			buildList {
				add("bash")
				add(scriptFile.absolutePath)
				add("-b")
				add(actualBundleName)
				add("-a")
				add(actualAbilityName)
				// 调试模式为 debug 时传 -d debug
				if (configuration.getConfigOptions().debugMode == "debug") {
					add("-d")
					add("debug")
				}
				// 构建模式为 Release 时传 -m release
				if (buildMode == "release") {
					add("-m")
					add("release")
				}
				// 添加本地 OHOS SDK 路径（如果存在）
				if (localOhosPath != null) {
					add("-p")
					add(localOhosPath)
				}
				add(platform)
				add(deviceId)
			}
		}

		pluginDbgPrintln("[executeAppLaunchScript] command: ${command.joinToString(" ")}")
		LOG.info("command: ${command.joinToString(" ")}")

		// 执行脚本：收集最后若干行输出，非 0 退出时写入调试控制台（便于无 idea.log 时定位）
		val scriptOutputTail = ArrayDeque<String>(SCRIPT_OUTPUT_TAIL_MAX)

		return try {
			pluginDbgPrintln("[executeAppLaunchScript] starting process...")
			val processBuilder = ProcessBuilder(command)
			// The script runs from the project root, so relative paths inside it resolve against
			// the project.
			processBuilder.directory(File(projectPath))
			// 合并子进程 stderr 到 stdout，避免 hdc/gradle 等把关键错误只写到 stderr 时，
			// IDE 仅读 inputStream 导致「脚本已失败却无任何失败信息」。
			processBuilder.redirectErrorStream(true)

			// Set environment variables for script
			val sdkHome = DevEcoPathService.getInstance(configuration.project).getPathString()
			// SDK_HOME gets the stored install path. DEVECO_PATH drops a trailing '/Contents', so
			// a macOS bundle path '/Apps/Tool.app/Contents' becomes '/Apps/Tool.app'; other paths
			// pass through unchanged.
			processBuilder.environment().put("SDK_HOME", sdkHome)
			processBuilder.environment().put("DEVECO_PATH", sdkHome.removeSuffix("/Contents"))
			processBuilder.environment().put("BUNDLE_NAME", actualBundleName)
			processBuilder.environment().put("ABILITY_NAME", actualAbilityName)
			// 注入脚本所需的其余环境变量
			HarmonyRunScriptEnv.applyTo(
				processBuilder.environment(),
				configuration.project,
				buildMode,
				entryModuleName,
			)

			// start throws if the command cannot be launched, for example when bash or cmd is not
			// found; the catch below turns that into false with the message shown in the console.
			val process = processBuilder.start()
			pluginDbgPrintln("[executeAppLaunchScript] process started, reading output...")

			// 读取输出；成功与否仅以退出码判断
			val reader = BufferedReader(
				InputStreamReader(process.inputStream, charsetForChildProcessPipe()),
			)

			var lineCount = 0
			// forEachLine reads until the script closes its output and then closes the reader.
			// Draining the merged stream here keeps the child from stalling on a full pipe before
			// waitFor.
			reader.forEachLine { line ->
				lineCount++
				if (scriptOutputTail.size >= SCRIPT_OUTPUT_TAIL_MAX) {
					scriptOutputTail.removeFirst()
				}
				scriptOutputTail.addLast(line)
				pluginDbgPrintln("[script out #$lineCount] $line")
				LOG.info("[script out] $line")
				// 含 [Harmony-Debug-Pipeline] 的行同步输出到调试控制台
				val t = line.trimEnd('\r')
				if (t.contains("[Harmony-Debug-Pipeline]")) {
					printHarmonyDebugPipelineLine(session, OhosSyncConsole.stripAnsiForPlainSwing(t))
				}
			}

			pluginDbgPrintln("[executeAppLaunchScript] output read done, lines=$lineCount")
			pluginDbgPrintln("[executeAppLaunchScript] waiting for process...")

			// waitFor has no timeout; it returns once the script process exits, which follows the
			// end of its output.
			val exitCode = process.waitFor()
			pluginDbgPrintln("[executeAppLaunchScript] script finished")
			pluginDbgPrintln("[executeAppLaunchScript] exit code: $exitCode")
			LOG.info("script done, exit code: $exitCode")

			if (exitCode == 0) {
				pluginDbgPrintln("[executeAppLaunchScript] result: ok")
				pluginDbgPrintln("========== [executeAppLaunchScript] END ==========\n")
				true
			} else {
				pluginDbgPrintln("[executeAppLaunchScript] result: fail")
				pluginDbgPrintln("========== [executeAppLaunchScript] END ==========\n")
				// The tail is copied to a list so the console output is a snapshot of the ring at
				// exit time.
				printLaunchScriptFailureDetails(session, exitCode, scriptOutputTail.toList())
				false
			}
		} catch (e: Exception) {
			pluginDbgPrintln("[executeAppLaunchScript] ✗ exception: ${e.message}")
			e.printStackTrace()
			LOG.error("script execution failed", e)
			// The tail holds whatever was read before the exception, which may be empty if the
			// process never started.
			printLaunchScriptFailureDetails(session, null, scriptOutputTail.toList(), e.message)
			pluginDbgPrintln("========== [executeAppLaunchScript] END (error) ==========\n")
			false
		}
	}

	/**
	 * 从 local.properties 读取自定义 OHOS SDK 路径
	 * @return OHOS SDK 路径，如果未配置或不存在则返回 null
	 */
	private fun readLocalOhosPath(project: Project): String? {
		// Returns a path only when local.properties exists, has a non-blank local.ohos.path, and
		// that path is an existing directory. Every other case, including read errors, gives null.
		// Example: a value of '/opt/ohos ' is trimmed to '/opt/ohos'.
		return try {
			val projectPath = project.basePath ?: return null
			val localPropertiesFile = File(projectPath, "local.properties")

			if (!localPropertiesFile.exists()) {
				return null
			}

			val properties = Properties()
			// Properties.load treats backslash as an escape, so Windows paths in local.properties
			// need doubled backslashes or forward slashes.
			FileInputStream(localPropertiesFile).use { properties.load(it) }
			val ohosPath = properties.getProperty("local.ohos.path")?.trim()

			if (ohosPath.isNullOrEmpty()) {
				return null
			}

			// 验证路径是否存在
			val ohosDir = File(ohosPath)
			if (!ohosDir.exists() || !ohosDir.isDirectory) {
				return null
			}

			ohosPath
		} catch (e: Exception) {
			LOG.warn("readLocalOhosPath failed: ${e.message}")
			null
		}
	}

	// ═══════════════════════════════════════════════════════════════
	// Step 2 : 获取应用进程 PID (动态版本)
	// ═══════════════════════════════════════════════════════════════

	/**
	 * 通过 hdc track-jpid 轮询应用进程 PID（带重试机制）
	 *
	 * [maxRetries] 最大尝试次数，每次间隔约 1s；[shouldAbort] 返回 true 时提前结束。
	 *
	 * @return Process PID or null if not found
	 *
	 * 进程列表示例（首行 0000 表示无可调试进程，其余行为 "PID 包名"）：
	 * 0000
	 * 12345 com.example.app
	 */
	internal fun getApplicationPidDynamic(
		deviceId: String,
		bundleName: String,
		session: XDebugSession,
		maxRetries: Int = TRACK_JPID_MAX_ATTEMPTS_DEBUG,
		shouldAbort: () -> Boolean = { false },
	): String? {
		pluginDbgPrintln("\n========== [getApplicationPidDynamic] START ==========")
		pluginDbgPrintln("[getApplicationPidDynamic] deviceId: $deviceId")
		pluginDbgPrintln("[getApplicationPidDynamic] bundle: $bundleName")
		pluginDbgPrintln("[getApplicationPidDynamic] maxRetries: $maxRetries")

		LOG.info("=== getApplicationPidDynamic ===")
		LOG.info("deviceId: $deviceId")
		LOG.info("bundle: $bundleName")
		LOG.info("maxRetries: $maxRetries")

		// hdc comes from DevEcoPathService.getHdcPath here, while setupLldbServerOnDevice builds
		// its own hdc path from the install directory.
		val hdcPath = DevEcoPathService.getInstance(session.project).getHdcPath()
		pluginDbgPrintln("[getApplicationPidDynamic] hdc: $hdcPath")
		LOG.info("hdc: $hdcPath")

		// repeat is inline, so the return statements inside the lambda leave the whole function,
		// both on a found PID and on an abort. A maxRetries of 0 or less skips polling and returns
		// null.
		repeat(maxRetries) { attempt ->
			if (shouldAbort()) {
				pluginDbgPrintln("[getApplicationPidDynamic] user stopped, abort PID poll")
				return null
			}
			try {
				pluginDbgPrintln("[getApplicationPidDynamic] ----- attempt ${attempt + 1}/$maxRetries -----")
				LOG.info("attempt ${attempt + 1}/$maxRetries")

				// 使用 hdc track-jpid 获取进程列表
				val command = listOf(hdcPath, "-t", deviceId, "track-jpid")
				pluginDbgPrintln("[getApplicationPidDynamic] command: ${command.joinToString(" ")}")

				val processBuilder = ProcessBuilder(command)
				// Only stdout is read; stderr is not redirected, so hdc error text does not enter
				// outputLines.
				val process = processBuilder.start()

				// 捕获进程列表输出
				// track-jpid 会持续输出进程变化，需要限制读取时间
				val outputLines = CopyOnWriteArrayList<String>()
				val reader = BufferedReader(
						InputStreamReader(process.inputStream, charsetForChildProcessPipe())
				)

				// 在后台线程中读取输出，避免阻塞当前线程
				val readThread = Thread {
					try {
						pluginDbgPrintln("[getApplicationPidDynamic] [reader] start reading...")
						// Caps one attempt at 256 lines, so a long track-jpid stream cannot grow
						// the list without limit.
						val maxLines = 256
						for (index in 0 until maxLines) {
							val line = reader.readLine()
							if (line == null) {
								// readLine 返回 null 表示流已结束
								pluginDbgPrintln("[getApplicationPidDynamic] [reader] line ${index + 1} is null, stop")
								break
							}
							outputLines.add(line)
							pluginDbgPrintln("[getApplicationPidDynamic] [reader] line ${index + 1}: '$line'")
						}
						pluginDbgPrintln("[getApplicationPidDynamic] [reader] done, ${outputLines.size} lines")
					} catch (e: Exception) {
						pluginDbgPrintln("[getApplicationPidDynamic] [reader] read error: ${e.message}")
						e.printStackTrace()
					}
				}
				readThread.start()

				// 最多等 1.5 秒，无论自然结束还是超时都继续流程
				readThread.join(1500)
				// Destroying the hdc process below ends its output stream, which also lets a
				// still-blocked reader finish.
				if (readThread.isAlive) {
					pluginDbgPrintln("[getApplicationPidDynamic] ⚠️ reader timeout, interrupt")
					readThread.interrupt()
				}

				// 关键：主动关闭 hdc 进程，避免 0000 情况下进程保持运行
				try {
					pluginDbgPrintln("[getApplicationPidDynamic] destroy hdc process...")
					process.destroy()
					// 等待最多 500ms，确保进程完全结束
					process.waitFor(500, TimeUnit.MILLISECONDS)
					// 如果仍未结束，强制终止
					if (process.isAlive) {
						pluginDbgPrintln("[getApplicationPidDynamic] still alive, destroyForcibly...")
						process.destroyForcibly()
					}
					pluginDbgPrintln("[getApplicationPidDynamic] hdc process closed")
				} catch (e: Exception) {
					pluginDbgPrintln("[getApplicationPidDynamic] close process error: ${e.message}")
				}

				pluginDbgPrintln("[getApplicationPidDynamic] captured ${outputLines.size} output lines")

				// 查找匹配的进程
				// 首行为标题（0000 表示无可调试进程），进程数据从第二行开始
				if (outputLines.size >= 1) {
					// 用 trim 后比较，避免前导/尾随空白导致首行与 "0000" 不等
					val firstLine = outputLines[0].trim()
					pluginDbgPrintln("[getApplicationPidDynamic] first line: $firstLine")
					// Any first line other than '0000' is taken as a header followed by process
					// rows; '0000' means there are no rows to scan.
					if (firstLine != "0000") {
						// 跳过第一行（标题），从第二行开始查找
						for (i in 1 until outputLines.size) {
							val line = outputLines[i].trim()
							if (line.isBlank()) continue

							// 解析格式：PID PackageName
							// 例如："12345 com.example.app"
							val parts = line.split(Regex("\\s+"), limit = 2)
							if (parts.size >= 2) {
								val pid = parts[0]
								val packageName = parts[1]
								pluginDbgPrintln("[getApplicationPidDynamic] row ${i + 1}: PID=$pid, package=$packageName")

								// Exact, case-sensitive comparison of the whole package field, so
								// a row for 'com.example.app:render' does not match
								// 'com.example.app'.
								if (packageName == bundleName) {
									pluginDbgPrintln("[getApplicationPidDynamic] ✓ bundle match, PID=$pid")
									LOG.info("✓ app PID: $pid")
									pluginDbgPrintln("========== [getApplicationPidDynamic] OK END ==========\n")
									// The first matching row ends polling; later rows and attempts
									// are not examined.
									return pid
								}
							} else {
								pluginDbgPrintln("[getApplicationPidDynamic] ✗ cannot parse row ${i + 1}: '$line'")
							}
						}
						if (outputLines.size < 2) {
							pluginDbgPrintln("[getApplicationPidDynamic] ✗ only first line, no process rows")
						} else {
							pluginDbgPrintln("[getApplicationPidDynamic] ✗ bundle not found in process rows: $bundleName")
						}
					} else {
						pluginDbgPrintln("[getApplicationPidDynamic] ℹ no debuggable process (0000)")
					}
				} else {
					pluginDbgPrintln("[getApplicationPidDynamic] ✗ no output")
				}

				// 未找到，等待后重试
				if (attempt < maxRetries - 1) {
					pluginDbgPrintln("[getApplicationPidDynamic] retry in 1s...")
					LOG.info("retry in 1s...")
					if (!sleepMillisInterruptible(1000, shouldAbort)) {
						pluginDbgPrintln("[getApplicationPidDynamic] user stopped, abort PID poll")
						return null
					}
				}
			} catch (e: Exception) {
				// A failed attempt, such as hdc failing to start, still waits and retries instead
				// of ending the poll.
				pluginDbgPrintln("[getApplicationPidDynamic] ✗ exception: ${e.message}")
				e.printStackTrace()
				LOG.error("get PID failed, attempt ${attempt + 1}/$maxRetries", e)

				if (attempt < maxRetries - 1) {
					pluginDbgPrintln("[getApplicationPidDynamic] retry in 1s...")
					if (!sleepMillisInterruptible(1000, shouldAbort)) {
						pluginDbgPrintln("[getApplicationPidDynamic] user stopped, abort PID poll")
						return null
					}
				}
			}
		}

		// Reached only when every attempt ran without a match; aborts return earlier.
		pluginDbgPrintln("[getApplicationPidDynamic] ✗ all retries failed, no PID")
		LOG.error("✗ all retries failed, no PID")
		pluginDbgPrintln("========== [getApplicationPidDynamic] FAIL END ==========\n")
		return null
	}

	// ═══════════════════════════════════════════════════════════════
	// Step 3: 在设备上部署并启动 lldb-server
	/**
	 * 依次通过 hdc 执行：删除旧 lldb-server、创建目录、推送 lldb-server、chmod 755、
	 * aa attach -b 包名、aa process -D 启动 lldb-server platform。
	 * 任一步 exit 非 0 或输出表明失败即中止并返回 false。
	 */
	// ═══════════════════════════════════════════════════════════════

	internal fun setupLldbServerOnDevice(
		project: Project,
		deviceId: String,
		bundleName: String,
		abilityName: String,
		session: XDebugSession,
		isEmulator: Boolean,
	): Boolean {
		pluginDbgPrintln("\n========== [setupLldbServerOnDevice] START ==========")

		LOG.info("=== setupLldbServerOnDevice ===")

		// DevEco Studio 安装路径
		val devEcoPathService = DevEcoPathService.getInstance(project)
		// The install path is the root for hdc, the host lldb client and the host lldb-server
		// binary below.
		val devEcoBase = devEcoPathService.getPathString()

		// 平台检测: Windows / Mac
		val os = System.getProperty("os.name").lowercase()
		val isWinHost = os.contains("win")

		// 按宿主平台构建工具路径
		val hdcBaseDir = if (isWinHost) "$devEcoBase/sdk/default/openharmony/toolchains" else "$devEcoBase/sdk/default/openharmony/toolchains"
		// hdc.exe is used on a Windows host when it exists; otherwise the name without an
		// extension is used whether or not that file exists. Example: macOS gives
		// '<base>/sdk/default/openharmony/toolchains/hdc'.
		val hdcExe = if (isWinHost && File("$hdcBaseDir/hdc.exe").isFile) "$hdcBaseDir/hdc.exe" else "$hdcBaseDir/hdc".let { p ->
			if (File(p).isFile) p else "$hdcBaseDir/hdc"
		}
		val hdcPath = normalizeHostExecutablePath(hdcExe)

		val lldbClientBaseDir = if (isWinHost) "$devEcoBase/sdk/default/openharmony/native/llvm/bin" else "$devEcoBase/sdk/default/openharmony/native/llvm/bin"
		// Same selection as hdc: lldb.exe on Windows when present, else plain lldb. The client
		// only runs for the version check after the chmod step.
		val lldbClientExe = if (isWinHost && File("$lldbClientBaseDir/lldb.exe").isFile) "$lldbClientBaseDir/lldb.exe" else "$lldbClientBaseDir/lldb".let { p ->
			if (File(p).isFile) p else "$lldbClientBaseDir/lldb"
		}
		// 主机侧 lldb Client 执行文件（运行在开发机上）
		val lldbClientPath = normalizeHostExecutablePath(lldbClientExe)

		val lldbServerPath = resolveHostLldbServerPathForPush(devEcoBase, isWinHost, isEmulator)

		// A blank ability name falls back to EntryAbility for the aa process command.
		val effectiveAbilityName = if (abilityName.isBlank()) "EntryAbility" else abilityName

		pluginDbgPrintln("[setupLldbServerOnDevice] hdc: $hdcPath")
		pluginDbgPrintln("[setupLldbServerOnDevice] lldb client: $lldbClientPath")
		pluginDbgPrintln("[setupLldbServerOnDevice] lldb-server (host, push src): $lldbServerPath (Windows+emulator→x86_64-linux-ohos else aarch64-linux-ohos)")
		pluginDbgPrintln("[setupLldbServerOnDevice] lldb-server (device): $REMOTE_LLDB_SERVER_PATH")
		pluginDbgPrintln("[setupLldbServerOnDevice] deviceId: $deviceId")
		pluginDbgPrintln("[setupLldbServerOnDevice] bundle: $bundleName")
		pluginDbgPrintln("[setupLldbServerOnDevice] Ability: $effectiveAbilityName")
		if (abilityName.isBlank()) {
			pluginDbgPrintln("[setupLldbServerOnDevice] ability blank, default EntryAbility")
			LOG.info("ability blank, default EntryAbility")
		}

		// 构建主机侧命令列表
		val commands = listOf(
			// exit 0 表示删除成功或文件本就不存在；安静成功为正常现象。
			listOf(hdcPath, "-t", deviceId, "shell", "rm", "-f", REMOTE_LLDB_SERVER_PATH),
			// "File exists" 表示目录已存在，逻辑等同成功。
			listOf(hdcPath, "-t", deviceId, "shell", "mkdir", "-p", "/data/local/tmp/debugserver"),
			// 推送主机侧 lldb-server 到设备。
			listOf(hdcPath, "-t", deviceId, "file", "send", lldbServerPath, REMOTE_LLDB_SERVER_PATH),
			// 安静成功为正常现象。
			listOf(hdcPath, "-t", deviceId, "shell", "chmod", "755", REMOTE_LLDB_SERVER_PATH),
			listOf(hdcPath, "-t", deviceId, "shell", "aa", "attach", "-b", bundleName),
			listOf(hdcPath, "-t", deviceId, "shell", "aa", "process", "-a", effectiveAbilityName, "-b", bundleName, "-D", REMOTE_AA_PROCESS_DEBUG_CMD),
		)

		// 各步骤说明（用于调试输出）
		val commandDescriptions = listOf(
			"[push lldb] rm old lldb-server on device (usually silent)",
			"[push lldb] mkdir /data/local/tmp/debugserver (File exists is OK)",
			"[push lldb] file send lldb-server (expect FileTransfer finish, Size:..., File count = 1)",
			"[push lldb] chmod 755 lldb-server (usually silent)",
			"[hdc attach] aa attach -b $bundleName (expect attach app debug successfully.)",
			"[run lldb-server] aa process ... (expect start native process successfully.)",
		)

		// Order matters. The old binary is removed before the push, so a failed push leaves no
		// older file at the remote path. The directory must exist before file send, chmod must
		// follow the push, and aa attach precedes aa process -D, which launches lldb-server
		// platform on the abstract socket.
		pluginDbgPrintln("[setupLldbServerOnDevice] will run ${commands.size} commands:")
		// commandDescriptions runs parallel to commands by index; getOrElse supplies a generic
		// label for a command without a description.
		commands.forEachIndexed { index, _ ->
			val desc = commandDescriptions.getOrElse(index) { "step ${index + 1}" }
			pluginDbgPrintln("[setupLldbServerOnDevice]   ${index + 1}. $desc")
		}

		// 逐条执行命令
		commands.forEachIndexed { index, command ->
			val desc = commandDescriptions.getOrElse(index) { "step ${index + 1}" }
			// Commands run strictly one after another; each step's process must exit before the
			// next one starts.
			pluginDbgPrintln("\n--- [setupLldbServerOnDevice ${index + 1}/${commands.size}] $desc ---")
			pluginDbgPrintln("[setupLldbServerOnDevice] run: ${command.joinToString(" ")}")
			LOG.info("command [${index + 1}/${commands.size}]: ${command.joinToString(" ")}")

			try {
				val processBuilder = ProcessBuilder(command)
				// 将 stderr 合并到 stdout 返回，避免 stderr 被忽略导致工具报错却显示成功
				processBuilder.redirectErrorStream(true)
				val process = processBuilder.start()

				// 捕获hdc输出
				val reader = BufferedReader(
						InputStreamReader(process.inputStream, Charsets.UTF_8)
				)
				// Reading all output before waitFor keeps hdc from stalling on a full pipe. Output
				// is decoded as UTF-8 here, not with charsetForChildProcessPipe.
				val output = reader.readText().trim()

				val exitCode = process.waitFor()
				pluginDbgPrintln("[setupLldbServerOnDevice] exit code: $exitCode")
				pluginDbgPrintln("[setupLldbServerOnDevice] output: ${output.ifEmpty { "(empty)" }}")
				LOG.info("exit code: $exitCode")
				LOG.info("output: $output")

				// 任一步命令失败（exitCode != 0）或输出错误信息时中止，不继续调试
				if (exitCode != 0) {
					// The forEachIndexed lambda is inline, so return false leaves
					// setupLldbServerOnDevice and skips the remaining steps.
					pluginDbgPrintln("[setupLldbServerOnDevice] ✗ command failed, abort")
					printHarmonyDebugPipelineLine(
						session,
						"[Harmony-Debug-Pipeline] IDE: lldb-server step ${index + 1}/${commands.size} FAILED (exit=$exitCode) — $desc",
						ConsoleViewContentType.ERROR_OUTPUT,
					)
					LOG.error("command failed, abort remaining steps")
					pluginDbgPrintln("========== [setupLldbServerOnDevice] END (fail) ==========\n")
					return false
				}
				// exit 0 但输出为错误文案时，同样中止后续步骤。
				if (hdcOutputIndicatesHardFailure(output)) {
					// Example: file send exits 0 but prints a 'No such file or directory' message
					// for a missing host binary, and setup stops here before chmod.
					pluginDbgPrintln("[setupLldbServerOnDevice] ✗ output indicates failure (hdc exit 0): $output")
					printHarmonyDebugPipelineLine(
						session,
						"[Harmony-Debug-Pipeline] IDE: lldb-server step ${index + 1}/${commands.size} FAILED (hdc output) — $output",
						ConsoleViewContentType.ERROR_OUTPUT,
					)
					LOG.error("hdc step output indicates failure: $output")
					pluginDbgPrintln("========== [setupLldbServerOnDevice] END (fail) ==========\n")
					return false
				}
				// 第四条命令（index == 3）：chmod 完成后检查 LLDB 客户端与远端 lldb-server 大版本一致性
				if (index == 3) {
					// Runs only once the remote binary is executable. A version mismatch just logs
					// a warning, and the step still counts as successful.
					checkLldbMajorCompatibility(lldbClientPath, hdcPath, deviceId)
				}
				pluginDbgPrintln("[setupLldbServerOnDevice] ✓ step ok")
				printHarmonyDebugPipelineLine(
					session,
					"[Harmony-Debug-Pipeline] IDE: lldb-server step ${index + 1}/${commands.size} OK — $desc",
				)
			} catch (e: Exception) {
				// Any exception, such as hdc failing to start, ends setup with false, the same as
				// a non-zero exit code.
				pluginDbgPrintln("[setupLldbServerOnDevice] ✗ exception: ${e.message}")
				printHarmonyDebugPipelineLine(
					session,
					"[Harmony-Debug-Pipeline] IDE: lldb-server step ${index + 1}/${commands.size} EXCEPTION: ${e.message}",
					ConsoleViewContentType.ERROR_OUTPUT,
				)
				e.printStackTrace()
				LOG.error("command exception", e)
				pluginDbgPrintln("========== [setupLldbServerOnDevice] END (exception) ==========\n")
				return false
			}
		}

		pluginDbgPrintln("\n[setupLldbServerOnDevice] ✓ all steps done")
		printHarmonyDebugPipelineLine(
			session,
			"[Harmony-Debug-Pipeline] IDE: lldb-server on device — all ${commands.size} hdc steps OK",
		)
		LOG.info("✓ lldb-server setup complete")
		pluginDbgPrintln("========== [setupLldbServerOnDevice] END (ok) ==========\n")
		return true
	}

	/**
	 * 比对 LLDB 客户端（主机）与 lldb-server（设备）的大版本号。
	 * 仅当客户端与设备都成功解析出大版本且两者不同时，记录一条 WARN（不视为硬失败）。
	 */
	private fun checkLldbMajorCompatibility(lldbClientPath: String, hdcPath: String, deviceId: String) {
		// The server version is read by running the pushed binary on the device through hdc shell.
		// On failure readCommandOutput returns an empty string, which parses to null and
		// suppresses the warning.
		val clientVersion = readCommandOutput(listOf(lldbClientPath, "--version"))
		val serverVersion = readCommandOutput(
			listOf(hdcPath, "-t", deviceId, "shell", "sh", "-c", "$REMOTE_LLDB_SERVER_PATH --version")
		)

		val clientMajor = parseLldbMajor(clientVersion)
		val serverMajor = parseLldbMajor(serverVersion)

		pluginDbgPrintln("[LLDB version] client: ${clientVersion.ifBlank { "(unknown)" }}")
		pluginDbgPrintln("[LLDB version] server (on device): ${serverVersion.ifBlank { "(unknown)" }}")

		// Example: a client reporting 15.0.7 and a server reporting 12.0.1 give 15 and 12, and a
		// warning is logged; if either side cannot be parsed, nothing is logged.
		if (clientMajor != null && serverMajor != null && clientMajor != serverMajor) {
			val message = "LLDB major mismatch: client=$clientMajor, device lldb-server=$serverMajor. Prefer same major (e.g. 15/15) for stable remote debug."
			pluginDbgPrintln("[LLDB version] WARN $message")
			LOG.warn(message)
		}
	}

	/**
	 * 执行命令并读取全部输出（含 stderr，去除首尾空白），用于版本探测；失败时返回空串。
	 */
	private fun readCommandOutput(command: List<String>): String {
		return try {
			val processBuilder = ProcessBuilder(command)
			processBuilder.redirectErrorStream(true)
			val process = processBuilder.start()
			val output = BufferedReader(
				InputStreamReader(process.inputStream, Charsets.UTF_8)
			).readText().trim()
			// The exit code is ignored. Whatever was printed, including error text, is returned,
			// and parseLldbMajor decides whether it holds a version.
			process.waitFor()
			output
		} catch (e: Exception) {
			LOG.warn("readCommandOutput failed: ${command.joinToString(" ")}", e)
			""
		}
	}

	/**
	 * 从 `--version` 输出提取大版本号（例如 15 / 12）。
	 */
	private fun parseLldbMajor(versionOutput: String): Int? {
		if (versionOutput.isBlank()) return null
		// Matches 'lldb' or 'lldb-server', an optional 'version', then the major digits; the
		// leading \b stops matches inside longer words. Example: 'lldb version 15.0.4' gives 15,
		// and 'lldb-server 12.0.1' gives 12.
		val regex = Regex("(?i)\\blldb(?:-server)?(?:\\s+version)?\\s+([0-9]+)(?:\\.[0-9]+)?")
		val match = regex.find(versionOutput)
		// Returns null when nothing matches or when the digits do not fit in an Int.
		return match?.groupValues?.getOrNull(1)?.toIntOrNull()
	}

	// ═══════════════════════════════════════════════════════════════
	// Step 4: 获取应用进程 PID
	// ═══════════════════════════════════════════════════════════════

	internal fun getApplicationPid(
		deviceId: String,
		bundleName: String,
		session: XDebugSession,
		maxRetries: Int = 3,
		shouldAbort: () -> Boolean = { false },
	): String? {
		// Simpler PID poll: each attempt reads the whole track-jpid output until hdc closes it,
		// then searches it with a regex for the bundle name followed by whitespace and digits. It
		// makes three attempts by default, with abortable one-second waits between them.
		pluginDbgPrintln("\n========== [getApplicationPid] START ==========")
		pluginDbgPrintln("[getApplicationPid] deviceId: $deviceId")
		pluginDbgPrintln("[getApplicationPid] bundle: $bundleName")
		pluginDbgPrintln("[getApplicationPid] maxRetries: $maxRetries")

		LOG.info("=== getApplicationPid ===")
		LOG.info("deviceId: $deviceId")
		LOG.info("bundle: $bundleName")
		LOG.info("maxRetries: $maxRetries")

		val hdcPath = DevEcoPathService.getInstance(session.project).getHdcPath()
		pluginDbgPrintln("[getApplicationPid] hdc: $hdcPath")
		LOG.info("hdc: $hdcPath")

		// As in getApplicationPidDynamic, repeat is inline, so the returns inside leave the
		// function directly.
		repeat(maxRetries) { attempt ->
			if (shouldAbort()) {
				pluginDbgPrintln("[getApplicationPid] user stopped, abort PID poll")
				return null
			}
			try {
				pluginDbgPrintln("[getApplicationPid] ----- attempt ${attempt + 1}/$maxRetries -----")
				LOG.info("attempt ${attempt + 1}/$maxRetries")

				// 使用 hdc track-jpid 获取进程列表
				val command = listOf(hdcPath, "-t", deviceId, "track-jpid")
				pluginDbgPrintln("[getApplicationPid] command: ${command.joinToString(" ")}")

				val processBuilder = ProcessBuilder(command)
				val process = processBuilder.start()

				// 捕获进程列表输出
				val pipeCharset = charsetForChildProcessPipe()
				val reader = BufferedReader(InputStreamReader(process.inputStream, pipeCharset))
				// readText returns only when hdc closes stdout; this variant has no reader thread
				// and no timeout.
				val output = reader.readText()
				pluginDbgPrintln("[getApplicationPid] hdc track-jpid output:")
				pluginDbgPrintln("--- begin ---")
				pluginDbgPrintln(output)
				pluginDbgPrintln("--- end ---")
				LOG.info("hdc track-jpid output:\n$output")

				// 匹配格式：bundleName + 空格 + PID
				// 例如：com.example.app    12345
				val bundlePattern = Regex("""$bundleName\s+(\d+)""")
				pluginDbgPrintln("[getApplicationPid] regex: $bundlePattern")

				// find takes the first match anywhere in the output, so the first listed process
				// for the bundle wins.
				val match = bundlePattern.find(output)
				if (match != null) {
					val pid = match.groupValues[1]
					pluginDbgPrintln("[getApplicationPid] ✓ match found")
					pluginDbgPrintln("[getApplicationPid] full match: ${match.value}")
					pluginDbgPrintln("[getApplicationPid] PID: $pid")
					LOG.info("✓ app PID: $pid")
					pluginDbgPrintln("========== [getApplicationPid] OK END ==========\n")
					return pid
				}

				pluginDbgPrintln("[getApplicationPid] ✗ no matching process")
				LOG.warn("no matching process")

				// 未找到，等待后重试
				if (attempt < maxRetries - 1) {
					// As above, the last attempt does not wait before the function gives up.
					pluginDbgPrintln("[getApplicationPid] retry in 1s...")
					LOG.info("retry in 1s...")
					if (!sleepMillisInterruptible(1000, shouldAbort)) {
						pluginDbgPrintln("[getApplicationPid] user stopped, abort PID poll")
						return null
					}
				}
			} catch (e: Exception) {
				pluginDbgPrintln("[getApplicationPid] ✗ exception: ${e.message}")
				e.printStackTrace()
				LOG.error("get PID failed, attempt ${attempt + 1}/$maxRetries", e)

				if (attempt < maxRetries - 1) {
					pluginDbgPrintln("[getApplicationPid] retry in 1s...")
					if (!sleepMillisInterruptible(1000, shouldAbort)) {
						pluginDbgPrintln("[getApplicationPid] user stopped, abort PID poll")
						return null
					}
				}
			}
		}

		pluginDbgPrintln("[getApplicationPid] ✗ all retries failed")
		LOG.error("✗ all retries failed, no PID")
		pluginDbgPrintln("========== [getApplicationPid] FAIL END ==========\n")
		return null
	}

	// ═══════════════════════════════════════════════════════════════
	// Step 5: 清理旧的端口转发
	// ═══════════════════════════════════════════════════════════════

	internal fun cleanupOldPortForwarding(
			project: Project,
			deviceId: String,
			session: XDebugSession,
	) {
		// Lists the device's hdc port forwards, selects those that look like debug forwards, and
		// removes each one by its exact pair. A failing ls skips cleanup, and errors are logged
		// rather than thrown, so this step cannot stop the launch.
		pluginDbgPrintln("\n========== [cleanupOldPortForwarding] START ==========")

		LOG.info("=== cleanupOldPortForwarding ===")

		try {
			val hdcPath = DevEcoPathService.getInstance(project).getHdcPath()

			// 1. 执行 fport ls 获取当前转发列表
			val lsCommand = listOf(hdcPath, "-t", deviceId, "fport", "ls")
			pluginDbgPrintln("[cleanupOldPortForwarding] run: ${lsCommand.joinToString(" ")}")

			val lsProcess = ProcessBuilder(lsCommand)
					.redirectErrorStream(true)
					.start()

			val lsOutput = BufferedReader(
					InputStreamReader(lsProcess.inputStream, Charsets.UTF_8)
			).readText().trim()

			// Output is read fully before waitFor, so hdc cannot block on a full pipe.
			val lsExitCode = lsProcess.waitFor()
			LOG.info("fport ls exit=$lsExitCode, output:\n$lsOutput")

			// A failed ls removes nothing and returns early, so the END marker below is not
			// printed.
			if (lsExitCode != 0) {
				pluginDbgPrintln("[cleanupOldPortForwarding] fport ls failed, skip cleanup")
				return
			}

			// 2. 解析输出 → 只抓调试相关（tcp:15037 / lldb-server / gdbserver）的规则
			val lines = lsOutput.lines()
			// Each entry pairs the local tcp spec with the target text exactly as listed, because
			// fport rm needs both.
			val portsToRemove = mutableListOf<Pair<String, String>>() // (tcpPort, sockPath)

			// 匹配模式：tcp:端口号  目标
			// 示例行：tcp:12345  unix-abstract:[xxxx]/lldb-server/platform.sock
			val portPattern = Regex("""(tcp:\d+)\s+(\S+)""")

			// Lines that do not fit 'tcp:<port> <target>', such as headers or blank lines, are
			// skipped.
			for (line in lines) {
				val match = portPattern.find(line) ?: continue
				val tcpPort = match.groupValues[1]
				val socketPath = match.groupValues[2]

				// 只清理调试相关端口
				val isLldbServerPort = tcpPort == "tcp:15037" ||
						socketPath.contains("lldb-server/platform.sock") ||
						socketPath.contains("gdbserver.")

				// A rule is selected when its local port is tcp:15037 or its target names the
				// lldb-server platform socket or a gdbserver socket; other tools' forwards are
				// kept. Example: 'tcp:12345  unix-abstract:[x]/lldb-server/platform.sock' is
				// removed, while 'tcp:8080 tcp:8080' is left alone.
				if (isLldbServerPort) {
					portsToRemove.add(tcpPort to socketPath)
				}
			}

			if (portsToRemove.isEmpty()) {
				pluginDbgPrintln("[cleanupOldPortForwarding] nothing to remove")
				LOG.info("no port-forward rules to remove")
				return
			}

			pluginDbgPrintln("[cleanupOldPortForwarding] will remove ${portsToRemove.size} rules")
			LOG.info("removing ${portsToRemove.size} port-forward rules")

			// 3. 逐个删除 → 不碰其他工具端口
			var successCount = 0
			// Each removal has its own try, so one failing rule does not stop the rest;
			// successCount counts only exit code 0.
			for ((tcpPort, sockPath) in portsToRemove) {
				try {
					// Removes the rule by the same local and target pair that fport ls printed.
					val rmCommand = listOf(hdcPath, "-t", deviceId, "fport", "rm", tcpPort, sockPath)
					pluginDbgPrintln("[cleanupOldPortForwarding] rm: $tcpPort $sockPath")

					val rmProcess = ProcessBuilder(rmCommand)
							.redirectErrorStream(true)
							.start()

					val rmOutput = BufferedReader(
							InputStreamReader(rmProcess.inputStream, Charsets.UTF_8)
					).readText().trim()

					val rmExitCode = rmProcess.waitFor()
					if (rmExitCode == 0) {
						successCount++
					} else {
						LOG.warn("remove failed: $tcpPort $sockPath -> $rmOutput")
					}
				} catch (e: Exception) {
					LOG.warn("remove exception: $tcpPort $sockPath -> ${e.message}")
				}
			}

			pluginDbgPrintln("[cleanupOldPortForwarding] ✓ removed $successCount/${portsToRemove.size} rules")
			LOG.info("✓ removed $successCount/${portsToRemove.size} port-forward rules")
		} catch (e: Exception) {
			pluginDbgPrintln("[cleanupOldPortForwarding] ✗ exception: ${e.message}")
			LOG.error("cleanup port forwarding error", e)
		}

		// Printed after a normal finish or after the outer catch; the early returns for a failed
		// ls or an empty list skip it.
		pluginDbgPrintln("========== [cleanupOldPortForwarding] END ==========\n")
	}
}
