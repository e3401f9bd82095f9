/*
 * Drives two wizard features in StandInIde: key completion in local.properties and the new-project
 * template. The complete command lists lookups or reports the inserted text. The template command
 * writes a project for a package and the Android and iOS boxes, printing one wrote line per file.
 */
package org.lorvenor.kmp.tools.wizard

import com.intellij.idea.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class StartAndEditorTest {
    @Test
    fun `local properties completion offers the five keys and inserts the equals sign`(@TempDir dir: File) {
        File(dir, "local.properties").writeText("sdk.dir=/opt\nlocal.\nkmpHarmonyGradleModule=x\n")
        File(dir, "notes.txt").writeText("local.")
        val ide = StandInIde.start(dir)
        val listed = ide.run("complete local.properties ^local.")
        // Of the keys, only the two local ones match the local. prefix.
        assertEquals(listOf("local.ohos.path", "local.deveco.path"), Regex("lookup: (\\S+)").findAll(listed).map { it.groupValues[1] }.toList())
        // Picking a key adds an equals sign after it.
        assertTrue(ide.run("complete local.properties ^local. local.deveco.path").contains("inserted: local.deveco.path=|"))
        // An '=' already after the key is not doubled.
        assertTrue(ide.run("complete local.properties ^kmpHarmonyGradleModule kmpHarmonyGradleModule").contains("inserted: kmpHarmonyGradleModule|"))
        // A file other than local.properties gets no completion.
        assertEquals("", ide.run("complete notes.txt end"))
    }

    @Test
    fun `the new-project template writes the common files under the package path and the targets the boxes ask for`(@TempDir dir: File) {
        val ide = StandInIde.start(dir)
        val out = File(dir, "NewApp")
        val printed = ide.run("template ${out.path} com.example.demo Android=false iOS=false")
        // With both boxes off, eleven files are written.
        assertEquals(11, Regex("wrote ").findAll(printed).count())
        val greeting = File(out, "composeApp/src/commonMain/kotlin/com/example/demo/Greeting.kt").readText()
        assertTrue(greeting.startsWith("package com.example.demo\n"))
        assertTrue(File(out, "settings.gradle.kts").isFile)
        // A target is a line indented by exactly four spaces that starts with the target call.
        val target = Regex("^    (androidTarget|ios\\w+|jvm|ohosArm64)\\b", RegexOption.MULTILINE)
        val off = File(out, "composeApp/build.gradle.kts").readText()
        assertEquals(listOf("jvm", "ohosArm64"), target.findAll(off).map { it.groupValues[1] }.toList())
        // No android text is left anywhere in the build file.
        assertFalse(off.contains("android", ignoreCase = true), off)
        val on = File(dir, "AllApp")
        ide.run("template ${on.path} com.example.demo Android=true iOS=true")
        val build = File(on, "composeApp/build.gradle.kts").readText()
        // With both boxes on, the Android target and three iOS targets come before jvm and
        // ohosArm64.
        assertEquals(listOf("androidTarget", "iosX64", "iosArm64", "iosSimulatorArm64", "jvm", "ohosArm64"), target.findAll(build).map { it.groupValues[1] }.toList())
        assertTrue(build.contains("alias(libs.plugins.androidApplication)") && build.contains("android {\n    namespace = \"com.example.demo\""), build)
        assertTrue(File(on, "gradle/libs.versions.toml").readText().contains("androidApplication = { id = \"com.android.application\""))
    }
}
