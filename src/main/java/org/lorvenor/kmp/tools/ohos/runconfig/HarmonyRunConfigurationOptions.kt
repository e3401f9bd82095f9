/*
 * Keeps a Harmony run configuration's persisted settings in IntelliJ's RunConfigurationOptions.
 * Each private delegate is bound to a storage key, and a public property wraps it, swapping in a
 * fixed fallback when the stored value is null. Startup commands are saved as one joined string
 * and split back into a list.
 */
package org.lorvenor.kmp.tools.ohos.runconfig

import com.intellij.execution.configurations.RunConfigurationOptions

class HarmonyRunConfigurationOptions : RunConfigurationOptions() {
	/**
	 * provideDelegate binds each delegate to the given key, which names the value in the saved
	 * state. string() sets the initial stored value, so these start as an empty string.
	 */
	private val myDeviceId = string("").provideDelegate(this, "deviceId")
    private val myBundleName = string("").provideDelegate(this, "bundleName")
    private val myAbilityName = string("").provideDelegate(this, "abilityName")
    private val myPlatform = string("").provideDelegate(this, "platform")
    private val myBuildMode = string("debug").provideDelegate(this, "buildMode")
    private val myDebugMode = string("debug").provideDelegate(this, "debugMode")
    private val myProcessId = string("").provideDelegate(this, "processId")
    private val myLldbPath = string("").provideDelegate(this, "lldbPath")
    private val myExecSearchPath = string("").provideDelegate(this, "execSearchPath")
    private val myLldbStartupCommands = string("").provideDelegate(this, "lldbStartupCommands")

    /**
     * The elvis fallback applies only to a null stored value; a fresh object holds "" from
     * string(""), so this returns "" until set.
     */
    var deviceId: String
        get() = myDeviceId.getValue(this) ?: "127.0.0.1:5555"
        set(value) { myDeviceId.setValue(this, value) }

    var bundleName: String
        get() = myBundleName.getValue(this) ?: "com.example.harmonyapp"
        set(value) { myBundleName.setValue(this, value) }

    var abilityName: String
        get() = myAbilityName.getValue(this) ?: "EntryAbility"
        set(value) { myAbilityName.setValue(this, value) }

    var platform: String
        get() = myPlatform.getValue(this) ?: "ohosArm64"
        set(value) { myPlatform.setValue(this, value) }

    var buildMode: String
        get() = myBuildMode.getValue(this) ?: "debug"
        set(value) { myBuildMode.setValue(this, value) }

    var debugMode: String
        get() = myDebugMode.getValue(this) ?: "debug"
        set(value) { myDebugMode.setValue(this, value) }

    var processId: String
        get() = myProcessId.getValue(this) ?: ""
        set(value) { myProcessId.setValue(this, value) }

    var lldbPath: String
        get() = myLldbPath.getValue(this) ?: ""
        set(value) { myLldbPath.setValue(this, value) }

    var execSearchPath: String
        get() = myExecSearchPath.getValue(this) ?: ""
        set(value) { myExecSearchPath.setValue(this, value) }

    // Stored as one newline-separated string; blank lines are dropped.
    var lldbStartupCommands: List<String>
        get() = (myLldbStartupCommands.getValue(this) ?: "")
            .lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .toList()
        set(value) {
            // Trailing space is trimmed and blanks are dropped on write as well, so a read gives
            // the same list back: ["bt  ", "", " "] is stored as "bt", while a leading-space line
            // like "  frame" is kept.
            myLldbStartupCommands.setValue(this, value.map { it.trimEnd() }.filter { it.isNotBlank() }.joinToString("\n"))
        }
}
