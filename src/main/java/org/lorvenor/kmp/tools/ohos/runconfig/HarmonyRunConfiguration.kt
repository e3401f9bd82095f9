/*
 * Defines the Harmony run configuration: its options, its settings editor, and a run state whose
 * process is the plug-in's run script. When the Run executor starts that state, startRunScript
 * saves all documents and resolves the selected device and the project's bundle, ability and entry
 * module. It then gets the platform's script from RunScriptManager and builds the script's command
 * line, with the SDK paths and further variables in its environment. The resulting
 * HarmonyStopButtonProcessHandler receives the device id, bundle name and hdc path alongside the
 * command line.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import org.lorvenor.kmp.tools.ohos.device.DeviceService
import org.lorvenor.kmp.tools.ohos.sync.DevEcoPathService
import org.lorvenor.kmp.tools.ohos.sync.OhosProjectDataService

/**
 * 「Harmony」运行配置。Run 在 [HarmonyStopButtonProcessHandler] 下执行插件的运行脚本
 * （KMP Gradle 发布 → hvigor 打 HAP → 安装 → aa start）；Debug 由 [HarmonyDebugRunner] 接管。
 */
class HarmonyRunConfiguration(project: Project, factory: ConfigurationFactory, name: String) :
    RunConfigurationBase<HarmonyRunConfigurationOptions>(project, factory, name) {

    /**
     * Narrows the base class's options to HarmonyRunConfigurationOptions; the cast throws
     * ClassCastException if the base holds any other options type.
     */
    public override fun getOptions(): HarmonyRunConfigurationOptions = super.getOptions() as HarmonyRunConfigurationOptions

    // Callers read both forms; the property's getter gets its own JVM name so the two do not clash.
    val configOptions: HarmonyRunConfigurationOptions
        @JvmName("configOptions") get() = options

    /**
     * Returns the same options object as configOptions and getOptions.
     */
    fun getConfigOptions(): HarmonyRunConfigurationOptions = options

    override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> = HarmonySettingsEditor(project)

    // The Debug executor never executes this state: HarmonyDebugRunner runs the script itself.
    override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
        object : CommandLineState(environment) {
            override fun startProcess(): ProcessHandler = startRunScript()
        }

    private fun startRunScript(): ProcessHandler {
        saveAllDocumentsBeforeHarmonyRun()
        // Without a selected device the run stops here with an ExecutionException, before any
        // script or process is prepared.
        val device = DeviceService.getInstance(project).getSelectedDevice()
            ?: throw ExecutionException("No HarmonyOS device selected\nPick a device from the toolbar device selector")
        val dataService = OhosProjectDataService.getInstance(project)
        val bundleName = dataService.getBundleName()
        val abilityName = dataService.getAbilityName()
        val buildMode = configOptions.buildMode
        // Any os.name containing "win" in any case picks the .bat script run through cmd /c; every
        // other OS gets the shell script run through bash.
        val isWindows = System.getProperty("os.name").lowercase().contains("win")
        val scriptName = if (isWindows) "runOhosApp-Win.bat" else "runOhosApp-Mac.sh"
        val script = try {
            RunScriptManager.ensureScriptInProject(project, "/runscript/$scriptName", scriptName)
        } catch (e: IllegalStateException) {
            // ensureScriptInProject reports failure as IllegalStateException; rewrapping it as
            // ExecutionException keeps its message and cause for the run's error report.
            throw ExecutionException(e.message, e)
        }
        // Argument order of the script: -b bundle -a ability [-m release] platform deviceId.
        val command = buildList {
            if (isWindows) addAll(listOf("cmd", "/c")) else add("bash")
            addAll(listOf(script.absolutePath, "-b", bundleName, "-a", abilityName))
            // Only the exact string "release" adds -m release; any other build mode passes no -m
            // flag at all.
            if (buildMode == "release") addAll(listOf("-m", "release"))
            // The platform argument is always ohosArm64, whatever the device.
            add("ohosArm64")
            add(device.deviceId)
        }
        val devEco = DevEcoPathService.getInstance(project)
        val sdkHome = devEco.getPathString()
        // The script runs with the project's base directory as its working directory.
        val commandLine = GeneralCommandLine(command).withWorkDirectory(project.basePath)
        commandLine.environment["SDK_HOME"] = sdkHome
        // DEVECO_PATH is SDK_HOME with one trailing "/Contents" removed, e.g. /opt/x/Contents
        // becomes /opt/x; a path without that suffix is passed unchanged.
        commandLine.environment["DEVECO_PATH"] = sdkHome.removeSuffix("/Contents")
        commandLine.environment["BUNDLE_NAME"] = bundleName
        commandLine.environment["ABILITY_NAME"] = abilityName
        // Adds the remaining script variables, given the build mode and the entry module name from
        // the project data service.
        HarmonyRunScriptEnv.applyTo(commandLine, project, buildMode, dataService.getEntryModuleName())
        return HarmonyStopButtonProcessHandler(commandLine, device.deviceId, bundleName, devEco.getHdcPath())
    }
}
